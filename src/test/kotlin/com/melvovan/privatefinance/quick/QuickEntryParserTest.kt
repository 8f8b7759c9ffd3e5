/*
 * Checks QuickEntryParser on free text: the amount is normalised to two decimals, the type is
 * inferred from words or given explicitly, category and currency are inferred, and the remaining
 * words become the counterparty. LedgerIntake.channelAccountName is checked picking a channel name
 * out of the text.
 */
package com.melvovan.privatefinance.quick

import com.melvovan.privatefinance.ledger.LedgerIntake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class QuickEntryParserTest {
    private fun QuickDraft.fields() = listOf(transaction_type, amount, currency, category, counterparty)

    @Test fun readsAmountTypeCategoryAndCurrency() {
        assertEquals(listOf("expense", "32.00", "CNY", "餐饮", "午饭"), QuickEntryParser.parse("午饭 32").fields())
        // "8,000元" drops the separator and currency sign to give 8000.00. 工资 makes the entry
        // income and is also its category.
        assertEquals(listOf("income", "8000.00", "CNY", "工资", "工资"), QuickEntryParser.parse("工资 8,000元").fields())
        // Transfers get no category, and the remaining words, including 转账, stay as the
        // counterparty.
        assertEquals(listOf("transfer", "500.00", "CNY", null, "转账 到银行卡"), QuickEntryParser.parse("转账 500 到银行卡").fields())
        // An explicit type overrides inference, and 12.5 is padded to 12.50.
        assertEquals(listOf("refund", "12.50", "CNY", "交通", "打车"), QuickEntryParser.parse("打车 12.5", "refund").fields())
        assertEquals("USD", QuickEntryParser.parse("咖啡 5 美元").currency)
        val wechat = QuickEntryParser.parse("微信 外卖 28")
        assertEquals("微信", LedgerIntake.channelAccountName("quick", wechat.description, wechat.counterparty))
        // With no channel word in the text, the name is empty.
        assertEquals("", LedgerIntake.channelAccountName("quick", "午饭 32", "午饭"))
    }

    @Test fun refusesTextWithoutAPositiveAmount() {
        assertThrows(IllegalArgumentException::class.java) { QuickEntryParser.parse("  ") }
        assertThrows(IllegalArgumentException::class.java) { QuickEntryParser.parse("午饭") }
        assertThrows(IllegalArgumentException::class.java) { QuickEntryParser.parse("午饭 0") }
        // Amount-only text parses but leaves counterparty null.
        assertNull(QuickEntryParser.parse("32").counterparty)
    }
}
