/*
 * Serializable rule draft tied to one candidate, holding an optional category, clauses and a scope
 * key.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/**
 * When decoding, only candidateId is required; absent fields take the defaults below.
 */
@Serializable
internal data class RuleDraftDto(
    val candidateId: String,
    val category: String? = null,
    val clauses: List<RuleClauseDto> = emptyList(),
    val scopeKey: String = "legacy",
)
