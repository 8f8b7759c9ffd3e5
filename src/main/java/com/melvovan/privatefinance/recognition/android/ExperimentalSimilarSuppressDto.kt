/*
 * Stored JSON shape of the suppress settings; defaults let partial objects decode, and null region
 * fields mean no saved region.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
internal data class ExperimentalSimilarSuppressDto(
    val version: Int = 1,
    val liveSuppressEnabled: Boolean = false,
    val left: Int? = null,
    val top: Int? = null,
    val pageAnchor: String? = null,
)
