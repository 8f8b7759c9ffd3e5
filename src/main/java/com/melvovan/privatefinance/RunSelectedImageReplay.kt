/*
 * Replays recognition for one image picked from the document picker. It builds a RecognitionInput
 * and a RecognitionPolicy from the settings snapshot, obtains a local OCR trace (a real one or an
 * empty placeholder), then hands that trace to the branch for the execution mode. After each
 * suspending step it compares revision with recognitionRevision, so a result is published only if
 * no newer run has started. Cancellation is always rethrown, while other failures are turned into
 * RecognitionReplayUi error states.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.RemoteModelCallContext
import com.melvovan.privatefinance.recognition.android.RemoteSettingsSnapshot
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RemoteStage

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * 执行相册图片回放。
 *
 * 先按执行模式取得本地 OCR 轨迹，再按模式交给端侧实验、仅远端或标准流程；标准流程会先读取学习记忆，
 * 未命中时才交给统一识别流程升级。已发出的远程阶段记录在 [sentRemoteStages] 中，取消时据此提示用户。
 */
internal suspend fun MainViewModel.runSelectedImageReplay(
    revision: Long,
    imageRef: String,
    snapshot: RemoteSettingsSnapshot,
    executionMode: MainViewModel.ReplayExecutionMode,
    localVisionReady: Boolean,
    capturedRemoteContext: RemoteModelCallContext,
    bypassExactMemory: Boolean,
    bypassSimilarMemory: Boolean,
    sentRemoteStages: MutableList<RemoteStage>,
) {
    // Each call gets a fresh random id, so two replays of the same image never share an input id.
    val input = RecognitionInput(
        id = UUID.randomUUID().toString(),
        revision = revision,
        source = RecognitionSource.SelectedImage,
        capturedAtMillis = System.currentTimeMillis(),
        imageRef = imageRef,
        sourceName = "system-document-picker",
        sourceVersion = "1",
    )
    val runtimeConfig = snapshot.config
    val candidateRemote = runtimeConfig.authorized && runtimeConfig.allowTextModel
    // && binds tighter than ||. With OnDeviceExperiment mode, or with localVisionReady true,
    // vision is allowed even when authorized is false. For example, authorized=false and
    // localVisionReady=true gives true.
    val candidateVision = executionMode == MainViewModel.ReplayExecutionMode.OnDeviceExperiment ||
        (runtimeConfig.authorized && runtimeConfig.allowVisionModel || localVisionReady)
    val basePolicy = RecognitionPolicy(
        allowOnDeviceExperiment = recognitionExperimentEnabled.value,
        allowRemoteText = candidateRemote,
        allowRemoteVision = candidateVision,
    )
    // Past this block the function has either returned or holds a trace, so every later branch can
    // read coordinatorTrace.ocr and coordinatorTrace.result.
    val coordinatorTrace = try {
        // RemoteOnly is checked before localOcrEnabled, so that mode skips OCR even when local OCR
        // is switched on.
        if (executionMode == MainViewModel.ReplayExecutionMode.RemoteOnly) {
            emptyRecognitionTrace(
                input = input,
                policy = basePolicy,
                error = "仅远端模式：本地 OCR 已跳过",
            )
        } else if (localOcrEnabled.value) {
            recognitionCoordinator.replayImage(
                input = input,
                policy = basePolicy,
            )
        } else {
            emptyRecognitionTrace(
                input = input,
                policy = basePolicy,
                error = "本地 OCR 已关闭",
            )
        }
    } catch (error: CancellationException) {
        // java.util.concurrent.CancellationException is itself an Exception, so this catch must
        // come before the generic one. Otherwise a cancelled coroutine would be reported as a
        // recognition error.
        throw error
    } catch (error: Exception) {
        // A failure from an older run returns silently rather than overwrite the UI of a newer
        // run.
        if (revision != recognitionRevision) return
        recognitionReplay.value = MainViewModel.RecognitionReplayUi(
            running = false,
            onDeviceExperiment = executionMode == MainViewModel.ReplayExecutionMode.OnDeviceExperiment,
            error = error.message ?: "识别失败",
        )
        return
    }
    // OCR may have suspended for a while, so the revision is checked again before any memory or
    // remote work starts.
    if (revision != recognitionRevision) return
    val replayUi = try {
        when (executionMode) {
            MainViewModel.ReplayExecutionMode.OnDeviceExperiment -> {
                runOnDeviceExperimentReplay(input, coordinatorTrace)
            }
            MainViewModel.ReplayExecutionMode.Standard -> {
                val memoryDecision = try {
                    applyLearningBeforeRemote(
                        input = input,
                        localTrace = coordinatorTrace,
                        bypassExactMemory = bypassExactMemory,
                        bypassSimilarMemory = bypassSimilarMemory,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Same rule as the OCR handler: a stale failure must not overwrite a newer run.
                    if (revision != recognitionRevision) return
                    recognitionReplay.value = MainViewModel.RecognitionReplayUi(
                        running = false,
                        trace = coordinatorTrace,
                        error = error.message ?: "学习记忆读取失败",
                        input = input,
                        recognizedText = coordinatorTrace.ocr.text,
                        finalResult = coordinatorTrace.result,
                    )
                    return
                }
                val memoryDecisionTrace = memoryDecision.trace
                val memoryId = memoryDecision.exactMemoryId
                // An exact memory hit is checked first and wins over a similar hit. Both kinds of
                // hit stop escalation without calling a model.
                if (memoryId != null) {
                    MainViewModel.RecognitionReplayUi(
                        running = false,
                        trace = memoryDecisionTrace,
                        remoteMessages = listOf("精确非记账记忆命中，已停止模型升级"),
                        remoteUsage = remoteSettings.loadUsage(),
                        input = input,
                        recognizedText = memoryDecisionTrace.ocr.text,
                        finalResult = memoryDecisionTrace.result,
                        exactMemoryHit = memoryId,
                    )
                } else {
                    val similarMemoryId = memoryDecision.similarMemoryId
                    if (similarMemoryId != null) {
                        // A similar hit also sets similarShouldSuppress, which matches the message
                        // saying the result will not be written to the ledger.
                        MainViewModel.RecognitionReplayUi(
                            running = false,
                            trace = memoryDecisionTrace,
                            remoteMessages = listOf("相似记忆命中，已停止模型升级，不写入账本"),
                            remoteUsage = remoteSettings.loadUsage(),
                            input = input,
                            recognizedText = memoryDecisionTrace.ocr.text,
                            finalResult = memoryDecisionTrace.result,
                            similarShadowCandidate = similarMemoryId,
                            similarShouldSuppress = true,
                        )
                    } else {
                    // 未命中学习记忆时交给统一识别流程继续升级。
                        runUnifiedReplay(
                            input = input,
                            localTrace = memoryDecisionTrace,
                            revision = revision,
                            targetSnapshot = capturedRemoteContext,
                        )
                    }
                }
            }
            MainViewModel.ReplayExecutionMode.RemoteOnly -> {
                // onSent appends each stage to the caller-owned sentRemoteStages list. The
                // cancellation handler below reads that list to decide whether to warn the user.
                runRemoteOnlyReplay(
                    input = input,
                    localTrace = coordinatorTrace,
                    policy = basePolicy,
                    config = runtimeConfig,
                    revision = revision,
                    context = capturedRemoteContext,
                    onSent = sentRemoteStages::add,
                )
            }
        }
    } catch (error: CancellationException) {
        // The notice is added only when at least one remote stage was sent. distinct() keeps
        // repeated cancellations from stacking the same message. This update runs without a
        // revision check.
        if (sentRemoteStages.isNotEmpty()) {
            recognitionReplay.value = recognitionReplay.value.copy(
                remoteMessages = (recognitionReplay.value.remoteMessages +
                    "已发出的远程请求无法撤回，其结果不会被采用").distinct(),
            )
        }
        // The current replay state is patched in place before cancellation continues to the
        // caller.
        throw error
    } catch (error: Exception) {
        // The fallback keeps the local OCR trace and text, so the user still sees what OCR found.
        // It is assigned only after the revision check further down.
        MainViewModel.RecognitionReplayUi(
            running = false,
            onDeviceExperiment = executionMode == MainViewModel.ReplayExecutionMode.OnDeviceExperiment,
            trace = coordinatorTrace,
            input = input,
            recognizedText = coordinatorTrace.ocr.text,
            finalResult = coordinatorTrace.result,
            error = error.message
                ?: when (executionMode) {
                    MainViewModel.ReplayExecutionMode.OnDeviceExperiment -> "端侧实验失败"
                    MainViewModel.ReplayExecutionMode.RemoteOnly -> "仅远端识别失败"
                    MainViewModel.ReplayExecutionMode.Standard -> "远程识别失败"
                },
        )
    }
    if (revision != recognitionRevision) return
    // Only Standard mode runs the learning bookkeeping. The other modes publish their UI state as
    // is.
    if (executionMode != MainViewModel.ReplayExecutionMode.Standard) {
        recognitionReplay.value = replayUi
        return
    }
    // The call context is read again after the run has finished. If remote settings changed while
    // it was running, stillMatches fails and nothing is published.
    val completedContext = remoteSettings.callContext()
    if (!completedContext.stillMatches(capturedRemoteContext)) return
    // recordLearningOutcome receives the Standard-mode UI state, including memory hits and error
    // states, and its return value becomes the published state.
    recognitionReplay.value = recordLearningOutcome(replayUi)
}
