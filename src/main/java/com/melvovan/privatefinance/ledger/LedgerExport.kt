/*
 * Builds the export's CSV text in one pass over LedgerBook.activeEntries(). Account ids are looked
 * up in book.accounts and shown by name, and type codes are shown by their BookkeepingCatalog
 * label.
 */
package com.melvovan.privatefinance.ledger

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** CSV of the active entries, oldest first, one row each. */
object LedgerExport {
    /**
     * Prints minutes with no seconds and no zone; csv applies the zone to each row.
     */
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * zone decides which local time each epoch-millis occurredAt prints as.
     */
    fun csv(book: LedgerBook, zone: ZoneId = ZoneId.systemDefault()): String = buildString {
        append("日期,类型,金额,币种,分类,账户,转入账户,对方,备注\n")
        // sortedBy is stable, so entries with equal occurredAt keep activeEntries order.
        book.activeEntries().sortedBy { it.input.occurredAt }.forEach { entry ->
            val input = entry.input
            // A code that the catalog lacks is printed as-is.
            val label = BookkeepingCatalog.transactionTypes.firstOrNull { it.code == input.transactionType }?.label ?: input.transactionType
            listOf(
                time.format(Instant.ofEpochMilli(input.occurredAt).atZone(zone)),
                label,
                input.amount.toPlainString(),
                input.currency,
                input.category.orEmpty(),
                input.sourceAccountId?.let { book.accounts[it]?.name }.orEmpty(),
                input.destinationAccountId?.let { book.accounts[it]?.name }.orEmpty(),
                input.counterparty.orEmpty(),
                input.memo,
            ).joinTo(this, ",") { cell(it) }
            // Rows and header end in LF alone.
            append('\n')
        }
    }

    /**
     * A cell with a comma, quote, CR or LF is quoted and its quotes doubled, e.g. a"b,c becomes
     * "a""b,c"; other cells pass unchanged.
     */
    private fun cell(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + value.replace("\"", "\"\"") + "\"" else value
}
