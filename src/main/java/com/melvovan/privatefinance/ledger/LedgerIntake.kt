package com.melvovan.privatefinance.ledger

import com.melvovan.privatefinance.quick.QuickDraft
import java.math.BigDecimal
import java.time.Instant

/** Turns QuickDrafts into entries (typed by the user) or drafts for review (captured). */
object LedgerIntake {
    /** Words that name a payment channel, and the account name each one stands for. */
    private val channels = listOf(
        listOf("微信", "wechat", "com.tencent.mm") to "微信",
        listOf("支付宝", "alipay") to "支付宝",
        listOf("信用卡", "花呗") to "信用卡",
        listOf("银行卡", "储蓄卡", "银行") to "银行卡",
        listOf("现金") to "现金",
    )

    /** The account name the channel, description or counterparty mentions; "" when none does. */
    fun channelAccountName(channel: String, description: String?, counterparty: String?): String {
        val text = listOfNotNull(channel, description, counterparty).joinToString(" ").lowercase()
        return channels.firstOrNull { (words, _) -> words.any { it.lowercase() in text } }?.second.orEmpty()
    }

    /** Posts the typed draft from accountId; a missing category becomes the fallback one. */
    fun postManual(book: LedgerBook, draft: QuickDraft, accountId: String): PostedEntry =
        book.post(inputOf(draft, accountId).let { it.copy(category = it.category ?: BookkeepingCatalog.FALLBACK_CATEGORY) })

    /**
     * Queues a captured draft (from a notification, say) for review under source. Returns null, and
     * writes nothing, when the same transaction is already a live draft or entry.
     */
    fun ingest(book: LedgerBook, draft: QuickDraft, source: String, accountId: String): LedgerDraft? {
        val fingerprint = LocalLedger.fingerprint(draft.occurred_at, draft.amount, draft.currency, draft.counterparty, draft.external_id, accountId)
        val input = inputOf(draft, accountId).copy(idempotencyKey = "$source:$fingerprint", fingerprint = fingerprint)
        if (LocalLedger.isDuplicate(book.liveFingerprints(), fingerprint)) return null
        return book.createDraft(input, source)
    }

    private fun inputOf(draft: QuickDraft, accountId: String) = DraftInput(
        occurredAt = runCatching { Instant.parse(draft.occurred_at).toEpochMilli() }.getOrElse { System.currentTimeMillis() },
        transactionType = draft.transaction_type,
        amount = BigDecimal(draft.amount),
        currency = draft.currency,
        category = draft.category,
        counterparty = draft.counterparty,
        memo = draft.description.orEmpty(),
        sourceAccountId = accountId,
        externalId = draft.external_id,
    )
}
