package com.melvovan.privatefinance.ledger

/**
 * The view of a draft that LocalLedger.pendingExpenseOn sums: occurredAt is an ISO-8601 instant,
 * amount plain decimal text.
 */
internal data class PendingLocalDraft(
    val status: String,
    val transactionType: String,
    val occurredAt: String,
    val amount: String,
)
