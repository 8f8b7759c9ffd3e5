/*
 * Serializable record holding one entry's identity, source, modality, fingerprint, reason,
 * creation and expiry timestamps, enabled flag and hit count.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization may omit sourceId and sourceVersion, which default to null; every other
 * property must be present when decoding.
 */
@Serializable
data class MemoryDto(
    val id: String,
    val source: String,
    val sourceId: String? = null,
    val sourceVersion: String? = null,
    val modality: String,
    val fingerprint: String,
    val reason: String,
    val createdAt: Long,
    val expiresAt: Long,
    val enabled: Boolean,
    val hitCount: Int,
)
