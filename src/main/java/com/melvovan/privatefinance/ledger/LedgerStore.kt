package com.melvovan.privatefinance.ledger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the one LedgerBook and lets one caller at a time at it. The block gets the book both as
 * receiver and as its parameter, so `{ confirmDraft(id) }` and `{ book -> book.confirmDraft(id) }`
 * both work.
 */
class LedgerStore(private val book: LedgerBook) {
    private val _revisions = MutableStateFlow(0L)

    /** Moves after every withBook, so collectors refresh what they show. */
    val revisions: StateFlow<Long> = _revisions.asStateFlow()

    fun <T> withBook(block: LedgerBook.(LedgerBook) -> T): T = synchronized(book) {
        try {
            book.block(book)
        } finally {
            _revisions.value += 1
        }
    }

    fun <T> peek(block: LedgerBook.(LedgerBook) -> T): T = synchronized(book) { book.block(book) }
}
