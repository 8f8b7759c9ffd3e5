package com.melvovan.privatefinance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melvovan.privatefinance.recognition.android.ProbedCapabilities
import com.melvovan.privatefinance.recognition.core.LocalVisionRunStage
import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionTrace
import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage

/**
 * AndroidViewModel gives access to the Application without holding an Activity, and the state kept
 * here outlives configuration changes.
 */
class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Immutable snapshot; update it through copy() so observers see a new value.
     */
    data class RemoteSetupUi(
        val probing: Boolean = false,
        val probed: ProbedCapabilities? = null,
        val endpoint: String = "",
        val tokenHash: String = "",
        val configGeneration: Long = -1L,
        val error: String? = null,
    )

    /**
     * Every field has a default, so RecognitionReplayUi() is the idle state with no run, no
     * results and no error.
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
        val similarHammingDistance: Int? = null,
    )

    /**
     * Private, so only this class chooses how a replay runs.
     */
    private enum class ReplayExecutionMode {
        Standard,
        OnDeviceExperiment,
        RemoteOnly,
    }

}
