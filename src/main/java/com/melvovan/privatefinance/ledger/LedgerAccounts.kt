package com.melvovan.privatefinance.ledger

import java.math.BigDecimal

/** Adds each of BookkeepingCatalog.defaultAccounts that the book holds neither by id nor by name. */
fun LedgerBook.ensureDefaultAccounts() {
    BookkeepingCatalog.defaultAccounts.forEach { (name, kind) ->
        val id = "account:$name"
        if (id !in accounts && accounts.values.none { it.name == name }) {
            upsertAccount(AccountSnapshot(id, name, kind, "CNY"))
        }
    }
}

/**
 * The money account a transaction through the channel (such as "微信" or a payment app's package)
 * is paid from: the account of that name, else the first asset account; income never defaults to a
 * liability. "" when the book has no money account in that currency.
 */
fun LedgerBook.defaultSourceAccountId(transactionType: String, currency: String, channel: String): String {
    val name = LedgerIntake.channelAccountName(channel, null, null)
    val kinds = if (transactionType == "income") setOf("asset") else setOf("asset", "liability")
    val money = accounts.values.filter { it.kind in kinds && it.currency == currency }
    return (money.firstOrNull { it.name == name } ?: money.firstOrNull { it.kind == "asset" } ?: money.firstOrNull())?.id.orEmpty()
}

/**
 * Posts an adjustment against equity so the account's native balance becomes targetBalance; it
 * counts as neither income nor expense. Returns the adjustment's entry id, null when the balance
 * already matches.
 */
fun LedgerBook.reconcileAccount(accountId: String, targetBalance: BigDecimal, atMillis: Long): String? {
    val delta = targetBalance - nativeBalance(accountId)
    if (delta.signum() == 0) return null
    val input = DraftInput(
        occurredAt = atMillis,
        transactionType = "adjustment",
        amount = delta,
        sourceAccountId = accountId,
        memo = "余额核对",
    )
    return post(input, "reconcile").id
}
