/*
 * Describes one transaction type as a serializable record, and derives a posting template from its
 * legs and effect.
 */
package com.melvovan.privatefinance.ledger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input; legs, code and label must be present.
 */
@Serializable
data class TransactionTypeSpec(
    val code: String,
    val label: String,
    val group: String = "daily",
    val effect: String = "none",
    @SerialName("required_fields") val requiredFields: List<String> = emptyList(),
    val legs: List<TemplateLeg>,
    val enabled: Boolean = true,
    @SerialName("sort_order") val sortOrder: Int = 100,
    @SerialName("is_builtin") val isBuiltin: Boolean = false,
) {
    /**
     * Builds a new PostingTemplate on every read.
     */
    internal val template: PostingTemplate
        get() = PostingTemplate(legs = legs, effect = effect)
}
