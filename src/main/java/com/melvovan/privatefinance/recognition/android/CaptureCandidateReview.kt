package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import java.math.BigDecimal

/** Turns the financial candidates of a recognized screenshot into drafts the user reviews. */
object CaptureCandidateReview {
    enum class CurrencyAdmission { ConfirmedCny, Unknown, Foreign }

    /** What a candidate contributes to a draft; amount is null when it has no usable positive amount. */
    data class Review(
        val amount: BigDecimal?,
        val currency: String?,
        val unsupportedCurrency: Boolean,
        val transactionType: String?,
        val directionConfirmed: Boolean,
        val counterparty: String?,
    )

    fun financial(candidates: List<RecognitionCandidate>): List<RecognitionCandidate> =
        candidates.filter { it.result.verdict == RecognitionVerdict.Financial }

    /** The sign is dropped (the type carries it); more than two decimals is not a usable amount. */
    fun review(candidate: RecognitionCandidate, directionConflict: Boolean): Review {
        val fields = candidate.result.fields
        val amount = fields.amount?.trim()?.removePrefix("¥")?.removePrefix("￥")?.replace(",", "")?.toBigDecimalOrNull()
            ?.abs()?.takeIf { it.signum() > 0 && it.stripTrailingZeros().scale() <= 2 }
        val transactionType = when (fields.direction) {
            TransactionDirection.Expense -> "expense"
            TransactionDirection.Income -> "income"
            TransactionDirection.Refund -> "refund"
            TransactionDirection.Transfer -> "transfer"
            TransactionDirection.Unknown -> null
        }
        return Review(
            amount = amount,
            currency = fields.currency,
            unsupportedCurrency = currencyAdmission(fields.currency) == CurrencyAdmission.Foreign,
            transactionType = transactionType,
            directionConfirmed = transactionType != null && !directionConflict,
            counterparty = fields.counterparty?.trim()?.takeIf(String::isNotEmpty),
        )
    }

    fun currencyAdmission(currency: String?): CurrencyAdmission = when (currency?.trim()?.uppercase()) {
        null, "" -> CurrencyAdmission.Unknown
        "CNY", "RMB", "人民币", "¥", "￥" -> CurrencyAdmission.ConfirmedCny
        else -> CurrencyAdmission.Foreign
    }

    /**
     * The draft's idempotency key: one per screenshot, one per candidate when the screenshot holds
     * several, and the draft's own id when the screenshot has no fingerprint.
     */
    fun fingerprint(captureFingerprint: String?, candidateId: String, multipleCandidates: Boolean, draftId: String): String = when {
        captureFingerprint == null -> "capture:$draftId"
        multipleCandidates -> "capture:$captureFingerprint:$candidateId"
        else -> "capture:$captureFingerprint"
    }
}
