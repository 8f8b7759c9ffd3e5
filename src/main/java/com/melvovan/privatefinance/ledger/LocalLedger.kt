/*
 * Builds stable SHA-256 fingerprints that identify a transaction for duplicate checks, and totals
 * unsettled expense and fee drafts for one local day. fingerprint normalizes the amount through
 * pythonDecimalNormalize, fills in defaults and writes the fields through jsonString in a fixed
 * order before hashing. isDuplicate only tests whether that hex string is among earlier
 * fingerprints.
 */
package com.melvovan.privatefinance.ledger

import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal object LocalLedger {
    /**
     * SHA-256 hex digest of a JSON-like object built from the identifying fields,
     * written in fixed key order.
     */
    fun fingerprint(
        occurredAt: String,
        amount: String,
        currency: String,
        counterparty: String?,
        externalId: String?,
        sourceAccountId: String? = "",
    ): String {
        // Keys are inserted alphabetically and linkedMapOf keeps that order, so equal inputs give
        // the same payload; null fields become empty strings, so null and "" hash alike, a blank
        // currency becomes CNY, and occurredAt keeps only its first 19 characters.
        val identity = linkedMapOf(
            "amount" to pythonDecimalNormalize(amount),
            "counterparty" to (counterparty ?: ""),
            "currency" to (currency.ifBlank { "CNY" }),
            "external_id" to (externalId ?: ""),
            "occurred_at" to occurredAt.take(19),
            "source_account_id" to (sourceAccountId ?: ""),
        )
        // Yields text such as {"amount": "12.5", "counterparty": "", ...} with the default ", "
        // separator, so any change in spacing or quoting alters every fingerprint.
        val payload = identity.entries.joinToString(
            prefix = "{",
            postfix = "}",
        ) { (key, value) -> "\"$key\": ${jsonString(value)}" }
        // Each byte prints as two lowercase hex digits, giving a 64-character string.
        return MessageDigest.getInstance("SHA-256")
            .digest(payload.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    fun isDuplicate(existing: Collection<String>, fingerprint: String): Boolean =
        existing.contains(fingerprint)

    /**
     * Unparsable amounts add zero, and drafts whose occurredAt fails to parse never match the day.
     */
    fun pendingExpenseOn(
        drafts: List<PendingLocalDraft>,
        day: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
    ): BigDecimal = drafts
        .filter { draft ->
            draft.status != "settled" &&
                draft.transactionType in setOf("expense", "fee") &&
                draft.occurredAt.localDate(zone) == day
        }
        .fold(BigDecimal.ZERO) { total, draft ->
            total.add(draft.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO)
        }

    /**
     * Canonical decimal text with trailing zeros removed; zero becomes "0" and
     * unparsable input is returned unchanged.
     */
    internal fun pythonDecimalNormalize(amount: String): String {
        val decimal = amount.toBigDecimalOrNull() ?: return amount
        if (decimal.signum() == 0) {
            return "0"
        }
        // Example: "12.50" strips to unscaled 125 with scale 1 and prints "12.5"; "1200" strips to
        // 12 with scale -2 and prints "1.2E+3".
        val stripped = decimal.stripTrailingZeros()
        var coefficient = stripped.unscaledValue().abs()
        var exponent = stripped.scale()
        while (coefficient.mod(BigInteger.TEN) == BigInteger.ZERO && coefficient != BigInteger.ZERO) {
            coefficient = coefficient.divide(BigInteger.TEN)
            exponent--
        }
        val canonical = BigDecimal(coefficient, exponent)
        val signed = if (decimal.signum() < 0) canonical.negate() else canonical
        return signed.toString()
    }

    private fun String.localDate(zone: ZoneId): LocalDate? = runCatching {
        Instant.parse(this).atZone(zone).toLocalDate()
    }.getOrNull()

    private fun jsonString(value: String): String = buildString {
        append('"')
        value.forEach { ch ->
            when (ch) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(ch)
            }
        }
        append('"')
    }
}
