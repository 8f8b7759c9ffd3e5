package com.melvovan.privatefinance.ledger

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.YearMonth

/** A money account as the screens list it; native is its balance as money text. */
data class AccountRow(
    val id: String,
    val name: String,
    val kind: String,
    val native: String,
)

/**
 * What the ledger screens show. Amounts are money text ("32.00"); entries are the active ones,
 * newest first, and monthEntries those of this month; pending the drafts waiting for review; budget is "" when none is set.
 */
data class LedgerUiState(
    val defaultAccountId: String = "",
    val accounts: List<AccountRow> = emptyList(),
    val entries: List<PostedEntry> = emptyList(),
    val monthEntries: List<PostedEntry> = emptyList(),
    val pending: List<LedgerDraft> = emptyList(),
    val monthExpense: String = "0.00",
    val monthIncome: String = "0.00",
    val pendingExpenseToday: String = "0.00",
    val budget: String = "",
    val budgetLeft: String = "",
    val backupConfigured: Boolean = false,
    val backupStatus: String = "",
)

object LedgerUi {
    fun money(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_EVEN).toPlainString()

    /**
     * backupStatus is WebDavBackup's status line, null when no backup is configured. Month totals
     * count the expense and income accounts of this month's active entries (refunds lower the
     * expense); adjustments and transfers count in neither.
     */
    fun from(
        book: LedgerBook,
        backupStatus: String?,
        budget: BigDecimal?,
        zone: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zone),
    ): LedgerUiState {
        val month = YearMonth.from(today)
        val entries = book.activeEntries().sortedByDescending { it.input.occurredAt }
        val monthEntries = entries.filter { YearMonth.from(Instant.ofEpochMilli(it.input.occurredAt).atZone(zone)) == month }
        val monthPostings = monthEntries.flatMap { it.postings }
        fun total(kind: String) = monthPostings.filter { it.account.kind == kind }.fold(BigDecimal.ZERO) { sum, posting -> sum + posting.amount }
        val expense = total("expense")
        val pending = book.pendingDrafts()
        val pendingToday = LocalLedger.pendingExpenseOn(
            pending.map { PendingLocalDraft(it.status, it.input.transactionType, Instant.ofEpochMilli(it.input.occurredAt).toString(), it.input.amount.toPlainString()) },
            today,
            zone,
        )
        return LedgerUiState(
            defaultAccountId = book.defaultSourceAccountId("expense", "CNY", "微信"),
            accounts = book.accounts.values.filter { it.kind == "asset" || it.kind == "liability" }
                .map { AccountRow(it.id, it.name, it.kind, money(book.nativeBalance(it.id))) },
            entries = entries,
            monthEntries = monthEntries,
            pending = pending,
            monthExpense = money(expense),
            monthIncome = money(total("income").negate()),
            pendingExpenseToday = money(pendingToday),
            budget = budget?.let(::money).orEmpty(),
            budgetLeft = budget?.let { money(it - expense) }.orEmpty(),
            backupConfigured = backupStatus != null,
            backupStatus = backupStatus.orEmpty(),
        )
    }
}
