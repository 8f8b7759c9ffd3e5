package com.melvovan.privatefinance.recognition.core

/** Text heuristics for amounts, direction and the other fields of a payment screen or notification. */
object ScreenshotSuggestions {
    // A number with an optional currency marker before it, a sign, and an optional 元 after it.
    private val amountPattern =
        Regex("""([¥￥]|RMB|CNY|人民币)?\s*([+\-−])?\s*((?:\d{1,3}(?:,\d{3})+|\d+)(?:\.\d{1,2})?)(\s*元)?""")
    private val numberPattern = Regex("""\d+(?:,\d{3})*(?:\.\d+)?""")
    private val counterpartyPattern = Regex("""(?:收款方|付款方|商户|商家|对方|交易对象)[：:\s]*([^\s：:]{1,30})""")
    private val currencyMarkers = listOf("¥", "￥", "元", "人民币", "RMB", "CNY")
    private val strongIncome = listOf("收款成功", "已收款", "到账", "入账", "收入")
    private val expenseWords = listOf("支付", "付款", "消费", "支出", "扣款", "购买")
    // A sign before a marked or two-decimal amount, never the dash inside a date such as 2024-05-01.
    private val negativeAmount = Regex("""(?<![\d.:/])[\-−]\s*(?:[¥￥]\s*\d|\d[\d,]*\.\d{2}(?!\d))""")
    private val positiveAmount = Regex("""(?<![\d.:/])\+\s*(?:[¥￥]\s*\d|\d[\d,]*\.\d{2}(?!\d))""")

    /**
     * Distinct amounts in plain notation, sign removed. A number counts only with a currency
     * marker, a 元 suffix or exactly two decimals, and never when it touches a date, time or
     * longer number, so "2024-05-01 12:30" and phone numbers give nothing.
     */
    fun amounts(text: String): List<String> = amountMatches(text).map { it.second }.distinct()

    /** Each accepted amount with the range of its number in [text]. */
    internal fun amountMatches(text: String): List<Pair<IntRange, String>> =
        amountPattern.findAll(text).mapNotNull { match ->
            val number = match.groups[3] ?: return@mapNotNull null
            val before = text.getOrNull(match.range.first - 1)
            val after = text.getOrNull(number.range.last + 1)
            if (before != null && (before.isDigit() || before in ".:/")) return@mapNotNull null
            if (after != null && (after.isDigit() || after in ".:/")) return@mapNotNull null
            val marked = match.groups[1] != null || match.groups[4] != null
            val twoDecimals = number.value.substringAfter('.', "").length == 2
            if (!marked && !twoDecimals) return@mapNotNull null
            val value = number.value.replace(",", "").toBigDecimalOrNull() ?: return@mapNotNull null
            if (value.signum() == 0) return@mapNotNull null
            number.range to value.stripTrailingZeros().toPlainString()
        }.toList()

    fun direction(text: String): TransactionDirection = when {
        "退款" in text -> TransactionDirection.Refund
        "转账" in text -> TransactionDirection.Transfer
        strongIncome.any { it in text } -> TransactionDirection.Income
        // "收款方" names the payee on an expense screen, so expense words are checked before a bare 收款.
        expenseWords.any { it in text } -> TransactionDirection.Expense
        "收款" in text -> TransactionDirection.Income
        negativeAmount.containsMatchIn(text) -> TransactionDirection.Expense
        positiveAmount.containsMatchIn(text) -> TransactionDirection.Income
        else -> TransactionDirection.Unknown
    }

    internal fun currency(text: String): String? = if (currencyMarkers.any { it in text }) "CNY" else null

    internal fun succeeded(text: String): Boolean? = when {
        "失败" in text || "已关闭" in text -> false
        "成功" in text || "已支付" in text || "已到账" in text -> true
        else -> null
    }

    internal fun counterparty(text: String): String? = counterpartyPattern.find(text)?.groupValues?.get(1)

    /** Every number written in [text], commas removed, for grounding checks. */
    internal fun numbers(text: String) = numberPattern.findAll(text).mapNotNull { it.value.replace(",", "").toBigDecimalOrNull() }.toList()
}

/** Confirmed ledger records as (counterparty, category) pairs; ConfirmedRecordSource supplies them. */
fun interface ConfirmedCategoryRecords {
    fun records(): List<Pair<String, String>>
}

object CategorySuggestion {
    /**
     * The category most often confirmed for this counterparty, among [categories] only; null for
     * no counterparty, no history or a tie.
     */
    fun forCounterparty(counterparty: String?, source: ConfirmedCategoryRecords, categories: Set<String>): String? {
        val name = counterparty?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val votes = source.records()
            .filter { (party, category) -> party.trim().equals(name, ignoreCase = true) && category in categories }
            .groupingBy { it.second }
            .eachCount()
        val best = votes.maxByOrNull { it.value } ?: return null
        return best.key.takeIf { votes.values.count { it == best.value } == 1 }
    }
}

/** Checks that an on-device vision result is grounded in the visible text, so the model cannot invent an amount. */
object VisionModelCandidateVerifier {
    fun verify(input: RecognitionInput, result: RecognitionResult): Boolean {
        val fields = result.fields
        if (result.verdict == RecognitionVerdict.Financial && fields.amount == null) return false
        val amount = fields.amount?.let { it.trim().toBigDecimalOrNull() ?: return false }
        if (amount != null && ScreenshotSuggestions.numbers(input.text).none { it.compareTo(amount.abs()) == 0 }) return false
        return fields.counterparty?.let { it.isNotBlank() && it.trim() in input.text } ?: true
    }
}
