package com.melvovan.privatefinance.quick

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant

/**
 * Reads the composer's text, such as "午饭 32" or "工资 8000 银行卡", into a QuickDraft: the first
 * number is the amount, words decide the type (transfer, income, else the given type), the category
 * and the currency (CNY unless another is named). What is left is the counterparty; the whole text
 * stays as description, so the channel it names can be found. Throws when there is no amount.
 */
object QuickEntryParser {
    private val amountPattern = Regex("""\d+(?:\.\d+)?""")
    private val currencies = listOf(
        listOf("美元", "usd", "$") to "USD",
        listOf("港币", "港元", "hkd") to "HKD",
        listOf("欧元", "eur", "€") to "EUR",
        listOf("日元", "jpy") to "JPY",
        listOf("英镑", "gbp", "£") to "GBP",
    )
    private val transferWords = listOf("转账", "转到", "转入", "还款", "还信用卡")
    private val incomeWords = listOf("工资", "收入", "奖金", "收到", "报销")
    private val incomeCategories = listOf("工资", "奖金")
    private val expenseCategories = listOf(
        "餐饮" to listOf("饭", "餐", "咖啡", "奶茶", "外卖", "火锅", "零食", "饮料"),
        "交通" to listOf("地铁", "公交", "打车", "出租", "滴滴", "加油", "高铁", "火车", "机票", "停车"),
        "购物" to listOf("淘宝", "京东", "衣服", "外套", "鞋", "数码"),
        "日用" to listOf("超市", "日用", "纸巾"),
        "娱乐" to listOf("电影", "游戏", "演出", "门票"),
        "医疗" to listOf("医院", "药", "体检", "看牙"),
        "住房" to listOf("房租", "水电", "物业", "燃气"),
    )
    private val fillers = listOf("人民币", "rmb", "cny", "¥", "￥", "元", "块")

    fun parse(text: String, type: String = "expense"): QuickDraft {
        val clean = text.trim()
        require(clean.isNotEmpty()) { "请输入记账内容，例如：午饭 32" }
        val lower = clean.lowercase().replace(",", "").replace("，", " ")
        val number = amountPattern.find(lower) ?: throw IllegalArgumentException("没有找到金额，例如：午饭 32")
        val amount = BigDecimal(number.value)
        require(amount.signum() > 0) { "金额必须大于 0" }
        val currency = currencies.firstOrNull { (words, _) -> words.any { it in lower } }?.second ?: "CNY"
        val transactionType = when {
            transferWords.any { it in clean } -> "transfer"
            incomeWords.any { it in clean } -> "income"
            else -> type
        }
        val category = when (transactionType) {
            "income" -> incomeCategories.firstOrNull { it in clean }
            "transfer" -> null
            else -> expenseCategories.firstOrNull { (_, words) -> words.any { it in clean } }?.first
        }
        var rest = lower.removeRange(number.range)
        (currencies.flatMap { it.first } + fillers).forEach { rest = rest.replace(it, " ") }
        val counterparty = rest.split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ").ifBlank { null }
        return QuickDraft(
            occurred_at = Instant.now().toString(),
            transaction_type = transactionType,
            amount = amount.setScale(2, RoundingMode.HALF_EVEN).toPlainString(),
            currency = currency,
            counterparty = counterparty,
            category = category,
            description = clean,
        )
    }
}
