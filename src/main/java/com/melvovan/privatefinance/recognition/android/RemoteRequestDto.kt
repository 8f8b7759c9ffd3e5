/*
 * Builds the serializable payload for a remote recognition request by pairing a request context
 * with the text to send, so every request field travels in one object.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RemoteRequestContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Five fields are written under snake_case keys through SerialName, while source, stage and text
 * use their property names as keys.
 */
@Serializable
internal data class RemoteRequestDto(
    @SerialName("request_id") val requestId: String,
    @SerialName("idempotency_key") val idempotencyKey: String,
    @SerialName("input_id") val inputId: String,
    @SerialName("input_revision") val inputRevision: Long,
    @SerialName("authorization_generation") val authorizationGeneration: Long,
    val source: String,
    val stage: String,
    val text: String,
) {
    companion object {
        /**
         * Copies the context fields unchanged, reduces source and stage to their name strings, and
         * adds the caller's text.
         */
        fun from(context: RemoteRequestContext, text: String): RemoteRequestDto = RemoteRequestDto(
            requestId = context.requestId,
            idempotencyKey = context.idempotencyKey,
            inputId = context.inputId,
            inputRevision = context.inputRevision,
            authorizationGeneration = context.authorizationGeneration,
            source = context.source.name,
            stage = context.stage.name,
            text = text,
        )
    }
}
