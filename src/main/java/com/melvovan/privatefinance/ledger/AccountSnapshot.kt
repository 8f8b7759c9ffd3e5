package com.melvovan.privatefinance.ledger

import kotlinx.serialization.Serializable

/**
 * One ledger account. kind is "asset" or "liability" for money accounts, "expense" ("支出:" names),
 * "income" ("收入:" names) or "equity" for the counter side of balance adjustments.
 */
@Serializable
data class AccountSnapshot(
    val id: String,
    val name: String,
    val kind: String,
    val currency: String = "CNY",
)
