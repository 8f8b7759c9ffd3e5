/*
 * Carries a serializable recognition payload whose absent properties default to a Financial
 * verdict and empty fields and lists, and converts it into the core RecognitionResult.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteTransactionDto(
    val verdict: String = "Financial",
    val fields: RemoteFieldsDto = RemoteFieldsDto(),
    val evidence: List<RemoteEvidenceDto> = emptyList(),
    val conflicts: List<String> = emptyList(),
    val missing: List<String> = emptyList(),
) {
    /**
     * Adds the caller's stage and the fixed source remote/transactions; throws
     * IllegalArgumentException when verdict is not an exact RecognitionVerdict constant name.
     */
    fun toResult(stage: RecognitionStage): RecognitionResult {
        return RecognitionResult(
            RecognitionVerdict.valueOf(verdict),
            fields.toCore(),
            evidence.map { it.toCore() },
            conflicts,
            missing,
            stage,
            "remote/transactions",
        )
    }
}
