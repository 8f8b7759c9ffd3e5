package com.melvovan.privatefinance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.recognition.android.LocalModelProvider
import com.melvovan.privatefinance.recognition.android.RemoteModelCallContext
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionConfig
import com.melvovan.privatefinance.recognition.core.LocalModelCancellation
import com.melvovan.privatefinance.recognition.core.LocalVisionRunStage
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorLocation
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorModality
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionQueueRefusal
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionTrace
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.RemoteStage
import com.melvovan.privatefinance.recognition.core.StageAttempt
import com.melvovan.privatefinance.recognition.core.VisionModelCandidateVerifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private var activeLocalModelCancellation: LocalModelCancellation? = null
    private var recognitionRevision = 0L

    private fun attemptLabel(attempt: StageAttempt): String =
        listOfNotNull(
            when (attempt.location) {
                RecognitionExecutorLocation.Device -> "端侧"
                RecognitionExecutorLocation.Remote -> "远端"
                null -> attempt.executorId
            },
            when (attempt.modality) {
                RecognitionExecutorModality.Text -> "文字"
                RecognitionExecutorModality.Image -> "图片"
                // A null modality becomes an empty string and is filtered out, so no blank segment
                // appears. An example label is "端侧 · 文字 · <reason>".
                null -> ""
            }.takeIf(String::isNotEmpty),
            attempt.reason,
        ).joinToString(" · ")

    private fun refusalLabel(refusal: RecognitionQueueRefusal): String =
        when (refusal) {
            RecognitionQueueRefusal.Duplicate -> "同一任务已处理过"
            RecognitionQueueRefusal.Superseded -> "已被更新的请求取代"
            RecognitionQueueRefusal.BacklogFull -> "待处理队列已满，请稍后重试"
            RecognitionQueueRefusal.Stopped -> "识别队列已停止"
        }

    suspend fun runOnDeviceExperimentReplay(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
    ): RecognitionReplayUi =
        runLocalVisionReplay(
            input = input,
            localTrace = localTrace,
            previous = RecognitionReplayUi(
                onDeviceExperiment = true,
                localTrace = localTrace,
                input = input,
                recognizedText = localTrace.ocr.text,
                finalResult = localTrace.result,
                remoteMessages = listOf("仅端侧实验：未读取远程授权、未发起远程调用，也不会写入正式学习或账本。"),
            ),
            onDeviceExperiment = true,
            revision = input.revision,
        )

    suspend fun runRemoteOnlyReplay(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
        policy: RecognitionPolicy,
        config: RemoteRecognitionConfig?,
        revision: Long,
        context: RemoteModelCallContext,
        onSent: (RemoteStage) -> Unit = {},
    ): RecognitionReplayUi {
        val remote = runRemoteReplay(
            input = input,
            localTrace = localTrace,
            policy = policy,
            config = config,
            requestedRevision = revision,
            remoteContext = context,
            onRequestSent = onSent,
        )
        return remote.copy(
            remoteMessages = (remote.remoteMessages + "仅远端模式：未使用本地 OCR/端侧模型，也不写入正式学习统计").distinct(),
        )
    }

    private suspend fun runLocalVisionReplay(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
        previous: RecognitionReplayUi,
        onDeviceExperiment: Boolean = false,
        revision: Long = recognitionRevision,
    ): RecognitionReplayUi {
        val localModel = LocalModelProvider.runtime
        val cancellation = LocalModelCancellation(90_000L)
        // Throws before any model work if the earlier replay has no final result, since its
        // missing fields drive the review.
        val finalResult = requireNotNull(previous.finalResult)
        // The model reviews the previously recognized text, not the input's own visibleText.
        val modelInput = input.copy(visibleText = previous.recognizedText)
        var lastStage = LocalVisionRunStage.ReadingInput
        var completed = false
        fun reportStage(next: LocalVisionRunStage) {
            lastStage = next
            if (onDeviceExperiment) {
                // Progress is reported from the Default dispatcher during the model run, so the
                // UI-state update is moved onto the main dispatcher.
                viewModelScope.launch(Dispatchers.Main.immediate) {
                    // Stage updates are posted asynchronously, so one can arrive after a newer
                    // recognition has started; updates from an older revision are dropped so they
                    // never overwrite the newer preview.
                    if (revision != recognitionRevision) return@launch
                    _uiState.update { state ->
                        state.copy(
                            replayPreview = state.replayPreview?.copy(localVisionStage = next),
                        )
                    }
                }
            }
        }
        if (onDeviceExperiment) {
            reportStage(LocalVisionRunStage.ReadingInput)
        }
        val model = try {
            activeLocalModelCancellation = cancellation
            withContext(Dispatchers.Default) {
                localModel.reviewTransaction(
                    input = modelInput,
                    missingFields = finalResult.missing,
                    cancellation = cancellation,
                    onProgress = ::reportStage,
                )
            }.also {
                completed = true
            }
        } catch (cancelled: CancellationException) {
            localModel.cancel(cancellation)
            throw cancelled
        } catch (error: Exception) {
            // A model failure becomes an Unknown result. completed stays false, so this result
            // skips candidate verification and is returned as is.
            RecognitionResult(
                RecognitionVerdict.Unknown,
                missing = listOf("端侧视觉模型失败：${error.message ?: "未知错误"}"),
                stopStage = RecognitionStage.VisionModel,
                localModelVersion = "${localModel.runtimeId}/${localModel.runtimeVersion}",
            )
        } finally {
            // Clears the shared handle only if it still points at this run's cancellation, so a
            // newer run's handle is never dropped.
            if (activeLocalModelCancellation === cancellation) activeLocalModelCancellation = null
        }
        // Only a result the model actually produced is verified. A failure result is never passed
        // to the verifier.
        val verified = completed && VisionModelCandidateVerifier.verify(modelInput, model)
        // A completed result that fails candidate verification is replaced by an Unknown verdict.
        val safeModelResult = if (!completed || verified) {
            model
        } else {
            RecognitionResult(
                RecognitionVerdict.Unknown,
                missing = (model.missing + "端侧视觉结果未通过候选安全校验").distinct(),
                stopStage = RecognitionStage.VisionModel,
                localModelVersion = "${localModel.runtimeId}/${localModel.runtimeVersion}",
            )
        }
        return RecognitionReplayUi(
            onDeviceExperiment = onDeviceExperiment,
            localTrace = localTrace,
            remoteResults = previous.remoteResults,
            localVisionResult = safeModelResult,
            localVisionStage = if (completed && !verified) LocalVisionRunStage.CandidateRejected else lastStage,
            remoteMessages = previous.remoteMessages +
                if (onDeviceExperiment && completed && verified) {
                    "端侧视觉已生成并通过候选校验。结果仅供实验观察，不能进入正式学习或账本。"
                } else if (onDeviceExperiment) {
                    "端侧视觉未完成；结果未通过候选校验，也不会进入正式学习或账本。"
                } else {
                    "远程层未补全所需字段，已回退到端侧视觉模型；结果仅作为待核对候选，不会自动入账。"
                },
            remoteUsage = previous.remoteUsage,
            input = input,
            recognizedText = previous.recognizedText,
            finalResult = safeModelResult,
        )
    }
}
