package com.melvovan.privatefinance.ledger

import java.math.BigDecimal

/** One leg of an entry: a signed amount on one account (debit positive, credit negative). */
data class Posting(
    val account: AccountSnapshot,
    val amount: BigDecimal,
)

/** The legs an input would post, as LedgerBook.preview gives them. */
data class EntryPreview(
    val postings: List<Posting>,
)

/**
 * A booked transaction. revokedByEventSeq is the seq of the event that revoked or corrected it,
 * null while it counts. A correction posts a new entry with the same fingerprint and draftId.
 */
data class PostedEntry(
    val id: String,
    val draftId: String?,
    val input: DraftInput,
    val postings: List<Posting>,
    val fingerprint: String,
    val postedAtMillis: Long,
    val source: String,
    val revokedByEventSeq: Long? = null,
)

/** A captured or typed transaction waiting for review; status is "pending", "confirmed" or "rejected". */
data class LedgerDraft(
    val id: String,
    val input: DraftInput,
    val source: String,
    val status: String,
    val createdAtMillis: Long,
)
