/*
 * Serializable posting template: a list of legs plus an effect defaulting to "none".
 */
package com.melvovan.privatefinance.ledger

import kotlinx.serialization.Serializable

@Serializable
internal data class PostingTemplate(
    val legs: List<TemplateLeg>,
    val effect: String = "none",
)
