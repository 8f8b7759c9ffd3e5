/*
 * Turns a JSON response from the remote recognition service into the core model.
 * kotlinx.serialization decodes the payload into this DTO, and `toCore` then builds one
 * `RecognitionResult` envelope plus one candidate per transaction, wrapped with the request
 * identifiers in a `RemoteResponseContext`.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.RemoteResponseContext
import com.melvovan.privatefinance.recognition.core.RemoteStage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the JSON fall back to the defaults below. The identifiers, `stage`, `verdict`
 * and `engine_version` have no default and must be present.
 */
@Serializable
internal data class RemoteResponseDto(
    @SerialName("request_id") val requestId: String,
    @SerialName("input_id") val inputId: String,
    @SerialName("input_revision") val inputRevision: Long,
    @SerialName("authorization_generation") val authorizationGeneration: Long,
    val stage: String,
    val verdict: String,
    val fields: RemoteFieldsDto = RemoteFieldsDto(),
    val evidence: List<RemoteEvidenceDto> = emptyList(),
    val conflicts: List<String> = emptyList(),
    val missing: List<String> = emptyList(),
    val transactions: List<RemoteTransactionDto> = emptyList(),
    @SerialName("engine_version") val engineVersion: String,
) {
    fun toCore(): RemoteResponseContext {
        // `valueOf` needs an exact, case-sensitive enum name. An unknown `stage` or `verdict`
        // string throws `IllegalArgumentException` and the conversion fails.
        val remoteStage = RemoteStage.valueOf(stage)
        val recognitionStage = when (remoteStage) {
            RemoteStage.Ocr -> RecognitionStage.Ocr
            RemoteStage.Text -> RecognitionStage.TextModel
            RemoteStage.Vision -> RecognitionStage.VisionModel
            // `Classify` and `Text` both become `TextModel`, so only `remoteStage` still tells
            // them apart.
            RemoteStage.Classify -> RecognitionStage.TextModel
        }
        val fields: RecognitionFields = fields.toCore()
        val envelope = RecognitionResult(
            verdict = RecognitionVerdict.valueOf(verdict),
            fields = fields,
            evidence = evidence.map { it.toCore() },
            conflicts = conflicts,
            missing = missing,
            stage = recognitionStage,
            engineVersion = engineVersion,
        )
        // The envelope always comes first, so three transactions give four candidates. An empty
        // `transactions` list leaves only the envelope.
        val candidates = transactions.map { it.toResult(recognitionStage) }
        return RemoteResponseContext(
            requestId = requestId,
            inputId = inputId,
            inputRevision = inputRevision,
            authorizationGeneration = authorizationGeneration,
            stage = remoteStage,
            envelope = envelope,
            candidates = listOf(envelope) + candidates,
        )
    }
}
