/*
 * Serializable experiment setting with per-package consents; missing fields decode to version 1,
 * disabled and no consents.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
internal data class AccessibilityExperimentDto(
    val version: Int = 1,
    val experimentEnabled: Boolean = false,
    val consents: List<AccessibilityConsentDto> = emptyList(),
)
