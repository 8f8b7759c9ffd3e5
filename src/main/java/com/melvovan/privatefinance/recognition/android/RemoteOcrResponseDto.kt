package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 远端 OCR 响应。 */
@Serializable
internal data class RemoteOcrResponseDto(
    @SerialName("request_id") val requestId: String,
    @SerialName("input_id") val inputId: String,
    @SerialName("input_revision") val inputRevision: Long,
    @SerialName("authorization_generation") val authorizationGeneration: Long,
    val stage: String,
    val text: String,
    val blocks: List<RemoteEvidenceDto>,
    @SerialName("engine_version") val engineVersion: String,
)
