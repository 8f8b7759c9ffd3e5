package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.recognition.core.ConfirmedCategoryRecords

/** The ledger's active entries as (counterparty, category) pairs, for category suggestions. */
object ConfirmedRecordSource {
    /** Reads the book once, so the pairs stay valid after the ledger block returns. */
    fun from(book: LedgerBook): ConfirmedCategoryRecords {
        val records = book.activeEntries().mapNotNull { entry ->
            val counterparty = entry.input.counterparty?.trim()?.takeIf(String::isNotEmpty)
            val category = entry.input.category?.trim()?.takeIf(String::isNotEmpty)
            if (counterparty != null && category != null) counterparty to category else null
        }
        return ConfirmedCategoryRecords { records }
    }
}
