package com.melvovan.privatefinance

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.ledger.BookkeepingCatalog
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.notify.TrustedNotificationIntake
import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost
import com.melvovan.privatefinance.recognition.android.RemoteModelProfile
import com.melvovan.privatefinance.recognition.android.RemoteModelProfileStore
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionConfig
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Screen state for recognition replay, remote model profiles, draft category tasks and developer
 * options; all reads of settings go through the application's shared services.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val services = (application as FinanceApplication).services
    /**
     * elapsedRealtime is monotonic and ignores wall-clock changes, so setting the device time
     * cannot move unlock timing.
     */
    private val unlockSession = UnlockSessionState(android.os.SystemClock::elapsedRealtime, services.settings::getBoolean)
    private val developerOptionsUnlocked = mutableStateOf(services.settings.getBoolean("developer_options_enabled"))
    private var captureReviewFingerprint: String? = null
    private var lastReplayImageRef: String? = null
    private var recognitionReplayJob: Job? = null
    private var recognitionRevision = 0L
    /**
     * Latest task revision per draft id; a task whose revision is no longer stored here is stale.
     */
    private val draftCategoryTaskRevisions = mutableMapOf<String, Long>()
    private val recognitionReplay: MutableState<RecognitionReplayUi> = mutableStateOf(RecognitionReplayUi())
    private val recognitionExperimentEnabled: MutableState<Boolean> = mutableStateOf(false)
    private val localOcrEnabled: MutableState<Boolean> = mutableStateOf(false)
    private val localOcrAvailable: Boolean = false
    private val localModelExperimentEnabled: MutableState<Boolean> = mutableStateOf(false)
    private val remoteConfig: MutableState<RemoteRecognitionConfig> = mutableStateOf(remoteSettings.snapshot().config)
    private val remoteEndpointInput: MutableState<String> = mutableStateOf(remoteSettings.snapshot().config.endpoint)
    private val captureImage: MutableState<String?> = mutableStateOf(null)

    private enum class ReplayExecutionMode {
        Standard,
        OnDeviceExperiment,
        RemoteOnly,
    }

    private fun draftClassifyPolicy(
        snapshot: DraftCategoryTaskSnapshot,
        taskRevision: Long,
    ): RecognitionOrchestrationPolicy = RecognitionOrchestrationPolicy(
        allowOnDeviceText = true,
        allowOnDeviceVision = true,
        allowRemoteRecognition = {
            val auto = services.autoSettings.state.value
            val config = services.remoteSettings.loadConfig()
            when (snapshot.source) {
                // Notification drafts need the auto-settings switches on as well as a grant; other
                // sources need the config to be authorized instead. A missing grant counts as not
                // allowed.
                RecognitionSource.Notification ->
                    auto.enabled && auto.remoteModel &&
                        config.grant()?.sources?.contains(RecognitionSource.Notification) == true

                else ->
                    config.authorized &&
                        config.grant()?.sources?.contains(snapshot.source) == true
            }
        },
        isAllowed = { isDraftCategoryTaskCurrent(snapshot, taskRevision) },
        vocabulary = snapshot.vocabulary,
    )

    private fun sourceForDraft(input: DraftInput): RecognitionSource = when {
        // A null externalId falls through to SelectedImage.
        input.externalId?.startsWith("notification:") == true -> RecognitionSource.Notification
        else -> RecognitionSource.SelectedImage
    }

    /**
     * Revisions start at 1 per draft. Example: two calls for the same draft return 1 then 2, after
     * which a task holding 1 is no longer current.
     */
    private fun nextDraftCategoryTaskRevision(draftId: String): Long {
        val next = (draftCategoryTaskRevisions[draftId] ?: 0L) + 1
        draftCategoryTaskRevisions[draftId] = next
        return next
    }

    // A category task is current only while its revision, settings, draft and vocabulary are unchanged.
    private fun isDraftCategoryTaskCurrent(snapshot: DraftCategoryTaskSnapshot, taskRevision: Long): Boolean =
        draftCategoryTaskRevisions[snapshot.draftId] == taskRevision &&
            snapshot.remote == remoteSettings.snapshot() &&
            snapshot.auto == services.autoSettings.state.value &&
            services.ledger.peek { book ->
                TrustedNotificationIntake.classificationSnapshot(book, snapshot.draftId) == snapshot.draft &&
                    (book.accounts.values.filter { it.kind == "expense" }
                        .map { it.name.removePrefix("支出:") } +
                        BookkeepingCatalog.expenseCategories)
                        .filter(String::isNotBlank)
                        .toSet() == snapshot.vocabulary
            }

    internal val remoteProfiles: MutableState<List<RemoteModelProfile>> = mutableStateOf(remoteSettings.snapshot().profiles)
    internal val remoteActiveId: MutableState<String> = mutableStateOf(remoteSettings.snapshot().activeId)
    private val remoteProfileStore get() = RemoteModelProfileStore(services.settings)
    /**
     * All four states come from one snapshot so they never mix profiles; any unsaved endpoint text
     * is overwritten.
     */
    private fun applyRemoteSnapshot() {
        val snapshot = remoteSettings.snapshot()
        remoteProfiles.value = snapshot.profiles
        remoteActiveId.value = snapshot.activeId
        remoteConfig.value = snapshot.config
        remoteEndpointInput.value = snapshot.config.endpoint
    }
    internal fun refreshRemoteProfiles() = applyRemoteSnapshot()
    internal fun hasRemoteKey(profileId: String): Boolean = remoteProfileStore.hasToken(profileId)
    /**
     * The message is posted even when switchProfile returns false, but the states are refreshed
     * only when it succeeds.
     */
    internal fun selectRemoteProfile(profileId: String) {
        if (remoteSettings.switchProfile(profileId)) applyRemoteSnapshot()
        postMessage("已切换模型配置")
    }
    internal fun removeRemoteProfile(profileId: String) {
        remoteSettings.removeProfile(profileId)
        applyRemoteSnapshot()
        postMessage("已删除该模型配置及其密钥")
    }
    /**
     * Held only in memory, so the count restarts with each new ViewModel.
     */
    private var versionTapCount = 0
    internal fun recordVersionTap() {
        if (developerOptionsUnlocked.value) {
            postMessage("开发者选项已开启")
            return
        }
        versionTapCount += 1
        // Seven taps unlock. Hints appear only while 1 to 3 taps remain, so taps 4, 5 and 6 show
        // them.
        val remaining = 7 - versionTapCount
        if (remaining <= 0) {
            // Stored as the string "true" because the same key is read back through getBoolean.
            services.settings.put("developer_options_enabled", "true")
            developerOptionsUnlocked.value = true
            postMessage("开发者选项已开启")
        } else if (remaining <= 3) {
            postMessage("再点击 $remaining 次开启开发者选项")
        }
    }
    internal fun replaySelectedImage(imageRef: String) =
        replaySelectedImage(imageRef, false, false, ReplayExecutionMode.Standard)

    /**
     * Experiment and remote-only replays skip both exact and similar memory so every stage really
     * runs.
     */
    internal fun replaySelectedImageOnDeviceExperiment(imageRef: String) =
        replaySelectedImage(imageRef, true, true, ReplayExecutionMode.OnDeviceExperiment)

    internal fun replaySelectedImageRemoteOnly(imageRef: String) =
        replaySelectedImage(imageRef, true, true, ReplayExecutionMode.RemoteOnly)

    /**
     * bypassSimilarMemory defaults to bypassExactMemory.
     */
    private fun replaySelectedImage(
        imageRef: String,
        bypassExactMemory: Boolean,
        bypassSimilarMemory: Boolean = bypassExactMemory,
        mode: ReplayExecutionMode,
    ) {
        // A locked session returns without touching replay state.
        if (unlockSession.locked.value) return
        // Config and call context are read from one snapshot, and the job keeps using it even if
        // settings change afterwards.
        val snapshot = remoteSettings.snapshot()
        val initialRemote = snapshot.config
        val context = snapshot.callContext
        val localVisionReady = localModelExperimentEnabled.value &&
            ExternalWeightPackHost.hasLoadedRuntime()
        val canRead = when (mode) {
            ReplayExecutionMode.OnDeviceExperiment -> localVisionReady
            // false here keeps local OCR from counting as a way to read images in remote-only
            // mode.
            ReplayExecutionMode.RemoteOnly -> initialRemote.canReplaySelectedImage(false)
            ReplayExecutionMode.Standard ->
                initialRemote.canReplaySelectedImage(localOcrAvailable && localOcrEnabled.value) ||
                    localVisionReady
        }
        // A disabled experiment is reported before any missing capability.
        if (!recognitionExperimentEnabled.value || !canRead) {
            recognitionReplay.value = RecognitionReplayUi(
                onDeviceExperiment = mode == ReplayExecutionMode.OnDeviceExperiment,
                status =
                    if (!recognitionExperimentEnabled.value) "请先开启截图识别"
                    else if (mode == ReplayExecutionMode.OnDeviceExperiment) "仅端侧实验需要先选用并成功加载已校验的端侧视觉权重"
                    else if (mode == ReplayExecutionMode.RemoteOnly) "仅远端模式需要先在模型中心配置并授权远程视觉模型或远程 OCR"
                    else "当前没有可读取图片的能力：请开启本地 OCR，或在模型中心选用已校验的端侧视觉权重，或配置并授权远程视觉模型",
            )
            return
        }
        // Earlier local vision work and the earlier replay job are stopped before the revision
        // moves on.
        cancelActiveLocalVision()
        recognitionReplayJob?.cancel()
        // Each replay takes a new revision so results of older replays can be told apart.
        recognitionRevision += 1
        val revision = recognitionRevision
        lastReplayImageRef = imageRef
        captureImage.value = imageRef
        // The previous review fingerprint belongs to the old image, so it is cleared.
        captureReviewFingerprint = null
        recognitionReplay.value = RecognitionReplayUi(
            running = true,
            onDeviceExperiment = mode == ReplayExecutionMode.OnDeviceExperiment,
        )
        // Each replay gets its own stage list, so stages never mix between replays.
        val sentStages = mutableListOf<RecognitionStage>()
        recognitionReplayJob = viewModelScope.launch {
            runSelectedImageReplay(
                revision,
                imageRef,
                snapshot,
                mode,
                localVisionReady,
                context,
                bypassExactMemory,
                bypassSimilarMemory,
                sentStages,
            )
        }
    }

}
