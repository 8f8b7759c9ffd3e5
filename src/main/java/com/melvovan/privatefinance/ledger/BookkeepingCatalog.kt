package com.melvovan.privatefinance.ledger

/**
 * Built-in categories, default accounts and the posting templates of each transaction type. A leg's
 * account role is "source" or "destination" (the input's accounts), "expense" or "income" (the
 * category account) or "equity"; its amount is "amount" or "-amount".
 */
object BookkeepingCatalog {
    val expenseCategories = listOf("餐饮", "交通", "购物", "日用", "娱乐", "医疗", "住房", "其他")

    /** Category used when a manual entry names none. */
    const val FALLBACK_CATEGORY = "其他"

    /** Name and kind of the accounts every book starts with. */
    val defaultAccounts = listOf(
        "微信" to "asset",
        "支付宝" to "asset",
        "银行卡" to "asset",
        "现金" to "asset",
        "信用卡" to "liability",
    )

    val transactionTypes: List<TransactionTypeSpec> = listOf(
        spec("expense", "支出", "expense", listOf("source_account_id", "category"), "source" to "-amount", "expense" to "amount"),
        spec("income", "收入", "income", listOf("source_account_id", "category"), "source" to "amount", "income" to "-amount"),
        spec("refund", "退款", "expense", listOf("source_account_id", "category"), "source" to "amount", "expense" to "-amount"),
        spec("transfer", "转账", "none", listOf("source_account_id", "destination_account_id"), "source" to "-amount", "destination" to "amount"),
        spec("adjustment", "余额核对", "none", listOf("source_account_id"), "source" to "amount", "equity" to "-amount"),
    )

    private fun spec(code: String, label: String, effect: String, required: List<String>, vararg legs: Pair<String, String>) =
        TransactionTypeSpec(
            code = code,
            label = label,
            effect = effect,
            requiredFields = required,
            legs = legs.map { (role, amount) -> TemplateLeg(LegAccount(role), amount) },
            isBuiltin = true,
        )
}
