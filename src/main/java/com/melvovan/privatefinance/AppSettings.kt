package com.melvovan.privatefinance

import com.melvovan.privatefinance.security.SecureSettings
import java.math.BigDecimal

/** Keys of the app's settings. */
object AppSettings {
    /** The monthly budget, stored as whole cents ("310000" is ¥3100.00). */
    const val KEY_MONTHLY_BUDGET_CENTS = "monthly_budget_cents"

    /** The monthly budget in yuan, null when none is set. */
    fun monthlyBudget(settings: SecureSettings): BigDecimal? =
        settings.get(KEY_MONTHLY_BUDGET_CENTS)?.toLongOrNull()?.let { BigDecimal.valueOf(it, 2) }
}

/** Yuan text such as "3100.5", "¥3,100.50" into cents (310050); null when not a number or finer than a cent. */
fun parseCurrencyCents(text: String): Long? {
    val value = text.trim().removePrefix("¥").removePrefix("￥").replace(",", "").toBigDecimalOrNull() ?: return null
    if (value.stripTrailingZeros().scale() > 2) return null
    return runCatching { value.movePointRight(2).longValueExact() }.getOrNull()
}
