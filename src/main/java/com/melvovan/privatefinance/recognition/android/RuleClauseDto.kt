/*
 * Serializable pair of a rule clause and its expected value, both required.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
internal data class RuleClauseDto(
    val clause: String,
    val expected: String,
)
