/*
 * Serializable record pairing a remembered MemoryDto with a numeric hash and a string fingerprint.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/**
 * Because reviewVersion has a default, decoding data that lacks that field still succeeds.
 */
@Serializable
internal data class SimilarRowDto(
    val origin: MemoryDto,
    val cosmeticHash: Long,
    val protectedFingerprint: String,
    val reviewVersion: String = "",
)
