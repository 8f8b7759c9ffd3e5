/*
 * Serializable record keyed by id; list fields default to empty, direction to "expense" and
 * category to null, so serialized input may omit everything except id.
 */
package com.melvovan.privatefinance.quick

import kotlinx.serialization.Serializable

@Serializable
data class NotificationTemplate(
    val id: String,
    val packages: List<String> = emptyList(),
    val title_contains: List<String> = emptyList(),
    val text_contains: List<String> = emptyList(),
    val direction: String = "expense",
    val amount_patterns: List<String> = emptyList(),
    val counterparty_patterns: List<String> = emptyList(),
    val category: String? = null
)
