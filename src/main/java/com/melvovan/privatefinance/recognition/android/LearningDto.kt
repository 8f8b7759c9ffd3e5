/*
 * Serializable learning settings; missing keys decode to enabled flags and empty rule and memory
 * lists.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
internal data class LearningDto(
    val learningEnabled: Boolean = true,
    val negativeMemoryEnabled: Boolean = true,
    val rules: List<RuleDto> = emptyList(),
    val memories: List<MemoryDto> = emptyList(),
)
