/*
 * Replays one picked screenshot against a fixed remote target, going from OCR to text to vision
 * with a `RemoteStageCaller` opened on the retargeted config. The caller checks `isCurrent` before
 * each send. After the stages the session checks currency again and throws if the replay was
 * superseded. The image is preprocessed only when a stage first needs it, then reused.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionTrace
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage
import com.melvovan.privatefinance.recognition.core.RemoteStage
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import java.util.concurrent.CancellationException

/** What a remote replay produced; [finalResult] is the best remote result, else the local one. */
data class RemoteReplayOutcome(
    val remoteResults: List<RecognitionResult>,
    val remoteMessages: List<String>,
    val remoteUsage: RemoteBudgetUsage?,
    val finalText: String,
    val finalResult: RecognitionResult?,
)

/**
 * The remote escalation of one picked screenshot: remote OCR when the local trace has no text,
 * then the text model, then the vision model while fields are still missing. Images go out only
 * when [imageNetworkAllowed]; the replay stops once it is no longer [isCurrent].
 */
class RemoteReplaySession(
    private val client: RemoteRecognitionClient,
    private val history: RemoteRecognitionSettings,
    private val target: RemoteModelCallContext,
    private val experimentEnabled: Boolean,
    private val imageNetworkAllowed: () -> Boolean,
    private val preprocessImage: suspend () -> ByteArray,
    private val isCurrent: () -> Boolean,
    private val onSent: (RemoteStage) -> Unit,
) {
    /**
     * The policy gates the text and vision stages, and the grant gates every stage.
     */
    suspend fun run(input: RecognitionInput, localTrace: RecognitionTrace, policy: RecognitionPolicy, config: RemoteRecognitionConfig): RemoteReplayOutcome {
        // Starts from the local OCR text, which remote OCR may replace.
        var text = localTrace.ocr.text
        val results = mutableListOf<RecognitionResult>()
        // Builds the outcome from the results and text as they stand when called. Usage is read
        // fresh, and the final result falls back to the local one when no remote result exists.
        fun outcome(vararg notes: String) = RemoteReplayOutcome(
            results.toList(), notes.toList(), history.loadUsage(), text, best(results) ?: localTrace.result,
        )
        if (!experimentEnabled) return outcome("截图识别未开启，未发送")
        // With `send = isCurrent`, a replay that is superseded part-way stops sending further
        // stages.
        val caller = RemoteStageCaller.open(history, client, target.asTarget(config), input, send = isCurrent, onSent = onSent)
            ?: return outcome("远程未授权截图来源，未发送")
        var image: ByteArray? = null
        suspend fun image(): ByteArray? {
            // Preprocesses at most once, so the OCR and vision stages share one JPEG.
            if (imageNetworkAllowed()) return image ?: preprocessImage().also { image = it }
            // Added on each refused attempt, so it can appear twice when both OCR and vision
            // wanted the image.
            caller.messages += "当前网络不允许发送图片"
            return null
        }
        // Unlike text and vision, OCR has no policy flag of its own and depends only on the grant
        // and the model kind.
        if (text.isBlank() && !config.customModel && caller.allows(RemoteStage.Ocr)) {
            image()?.let { jpeg -> caller.ocr(jpeg)?.let { text = it.text } }
        }
        if (text.isNotBlank() && policy.allowRemoteText && caller.allows(RemoteStage.Text)) {
            caller.text(text)?.let { results += it.candidates }
        }
        // Vision runs while the best result still lacks an amount or a known direction, including
        // when there is no result at all.
        if (!complete(best(results)) && policy.allowRemoteVision && caller.allows(RemoteStage.Vision)) {
            image()?.let { jpeg -> caller.vision(text, jpeg)?.let { results += it.candidates } }
        }
        // Throws even after calls were sent, so a stale replay never returns results.
        if (!isCurrent()) throw CancellationException("远程结果已过期")
        return outcome(*caller.messages.toTypedArray())
    }

    /**
     * The first result judged Financial is preferred; otherwise the first result of any kind.
     */
    private fun best(results: List<RecognitionResult>) =
        results.firstOrNull { it.verdict == RecognitionVerdict.Financial } ?: results.firstOrNull()

    private fun complete(result: RecognitionResult?) =
        result != null && result.fields.amount != null && result.fields.direction != TransactionDirection.Unknown
}
