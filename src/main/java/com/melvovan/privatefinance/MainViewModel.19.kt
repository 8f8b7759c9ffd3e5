package com.melvovan.privatefinance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melvovan.privatefinance.notify.AutoSettings
import com.melvovan.privatefinance.notify.DraftClassificationSnapshot
import com.melvovan.privatefinance.recognition.android.RemoteSettingsSnapshot
import com.melvovan.privatefinance.recognition.core.LocalVisionRunStage
import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionTrace
import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage

// Nested snapshot and state holder types used for draft category tasks,
// learning prefetches and the recognition replay UI state.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every field has a default, so RecognitionReplayUi() is the idle state: not running, no
     * trace, empty lists and text, and no error. Being a data class, it can be updated one field
     * at a time with copy().
     */
    data class RecognitionReplayUi(
        val running: Boolean = false,
        val onDeviceExperiment: Boolean = false,
        val trace: RecognitionTrace? = null,
        val remoteResults: List<RecognitionResult> = emptyList(),
        val localVisionResult: RecognitionResult? = null,
        val localVisionStage: LocalVisionRunStage? = null,
        val remoteMessages: List<String> = emptyList(),
        val remoteUsage: RemoteBudgetUsage? = null,
        val error: String? = null,
        val input: RecognitionInput? = null,
        val recognizedText: String = "",
        val finalResult: RecognitionResult? = null,
        val candidates: List<RecognitionCandidate> = emptyList(),
        val exactMemoryHit: String? = null,
        val sampleFingerprint: String = "",
        val similarShadowReason: String? = null,
        val similarShadowCandidate: String? = null,
        val similarShouldSuppress: Boolean = false,
        val similarHammingDistance: Int? = null
    )

    /**
     * Both memory ids default to null, so a prefetch may hold only the trace.
     */
    private data class LearningPrefetch(
        val trace: RecognitionTrace,
        val exactMemoryId: String? = null,
        val similarMemoryId: String? = null
    )

    /**
     * Vocabulary is a Set, so repeated category names count once. Remote and auto settings default
     * to null, so a task can be built from the draft, vocabulary and source alone.
     */
    private data class DraftCategoryTaskSnapshot(
        val draftId: String,
        val draft: DraftClassificationSnapshot,
        val vocabulary: Set<String>,
        val source: RecognitionSource,
        val remote: RemoteSettingsSnapshot? = null,
        val auto: AutoSettings? = null
    )

}
