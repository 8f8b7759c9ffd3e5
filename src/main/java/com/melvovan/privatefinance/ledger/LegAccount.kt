/*
 * Serializable value holding a single role string.
 */
package com.melvovan.privatefinance.ledger

import kotlinx.serialization.Serializable

@Serializable
data class LegAccount(
    val role: String,
)
