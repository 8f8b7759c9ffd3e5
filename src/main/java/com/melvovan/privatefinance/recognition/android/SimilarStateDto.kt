/*
 * Serializable state that holds the list of similar rows with a version number and a shadow flag.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes to version 1, shadow off and no rows.
 */
@Serializable
internal data class SimilarStateDto(
    val version: Int = 1,
    val shadowEnabled: Boolean = false,
    val memories: List<SimilarRowDto> = emptyList(),
)
