/*
 * Serializable record of whether one package is allowed, with its consentedAt value.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
internal data class AccessibilityConsentDto(
    val packageName: String,
    val allowed: Boolean,
    val consentedAt: Long,
)
