/*
 * Drives ledger work through MainActivity's Compose UI. It covers quick entry, reviewing a
 * screenshot draft in the editor, pending drafts, journal detail and corrections, overview and
 * report figures, accounts, and the monthly budget. Each test unlocks in @Before, clicks and
 * types, then checks the snackbar text and the ledger read through services.ledger.withBook. Some
 * tests first write entries through LedgerIntake inside book {}, so the screens are checked
 * against known amounts. Many steps end with an undo and a check that the ledger returns to its
 * earlier state.
 */
package com.melvovan.privatefinance

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.quick.QuickDraft
import java.math.BigDecimal
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TALL)
class LedgerJobsTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Both are getters, so each use reads from the activity the rule currently holds.
     */
    private val vm get() = rule.activity.vm
    private val services get() = rule.activity.getFinanceApp().services

    /**
     * Runs block against the ledger book, passed as both receiver and argument, and returns its
     * result.
     */
    private fun <T> book(block: LedgerBook.(LedgerBook) -> T): T = services.ledger.withBook(block)
    /**
     * Account id by exact display name; single throws when no account or several accounts have
     * that name.
     */
    private fun account(name: String) = vm.ledgerUi.value.accounts.single { it.name == name }.id
    /**
     * A QuickDraft stamped with the current instant, so it falls in this month, always in CNY.
     */
    private fun draft(type: String, amount: String, what: String, category: String) =
        QuickDraft(Instant.now().toString(), type, amount, "CNY", what, category)
    /**
     * Clears snackbars, then scrolls the target into view before clicking, because a node off
     * screen in the tall layout may not be clickable.
     */
    private fun click(text: String) {
        rule.clearSnackbars()
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    @Before fun unlock() = rule.unlockWithDevice(rule.activity)

    @Test
    fun quickEntryFillsTheComposerIsBookedAndUndone() {
        // With the composer still empty, booking is refused with the fill-in-amount message.
        rule.onNodeWithContentDescription("记一笔").performClick()
        click("入账")
        rule.awaitSnackbar("请先填写金额")
        rule.onNodeWithText("一句话记账，如：午饭 32").performTextInput("午饭 32")
        rule.onNodeWithText("识别这句话").performClick()
        // compareTo ignores scale, so 32, 32.0 and 32.00 all count as equal here.
        assertEquals(0, BigDecimal(32).compareTo(BigDecimal(vm.composerSession.value.amount)))
        assertEquals("餐饮", vm.composerSession.value.category)
        click("入账")
        rule.awaitSnackbar("已入账")
        // The sentence names no account, so the entry is booked to the default account.
        assertEquals(vm.ledgerUi.value.defaultAccountId, book { activeEntries() }.single().input.sourceAccountId)
        // Undo removes the lunch entry, which is why the taxi entry is later the single active
        // one.
        rule.onNodeWithText("撤销").performClick()
        rule.onNodeWithContentDescription("记一笔").performClick()
        // Naming the payment account in the sentence books the entry to that account and picks the
        // transport category.
        rule.onNodeWithText("一句话记账，如：午饭 32").performTextInput("打车 18 支付宝")
        rule.onNodeWithText("识别这句话").performClick()
        click("入账")
        rule.waitForIdle()
        val taxi = book { activeEntries() }.single()
        assertEquals("交通", taxi.input.category)
        assertEquals(account("支付宝"), taxi.input.sourceAccountId)
    }

    @Test
    fun editorConfirmsDirectionAndCurrencyOfAScreenshotDraftThenSavesAndUndoes() {
        rule.runOnIdle {
            // Puts a replay result holding recognized text straight into state and opens review
            // from it, without running recognition.
            vm.recognitionReplay.value = MainViewModel.RecognitionReplayUi(recognizedText = "便利店\n¥25.00")
            vm.beginRecognitionReview()
        }
        click("保存并入账")
        // Saving is refused until the direction is chosen.
        rule.awaitSnackbar("请先明确选择收入、支出、转账或退款")
        rule.onNode(hasText("支出") and isSelectable()).performClick()
        click("保存并入账")
        // Once the direction is chosen, saving is refused again until the currency is confirmed;
        // the checks come in this order.
        rule.awaitSnackbar("请先确认本笔按人民币记账")
        click("确认是人民币")
        rule.onNodeWithText("分类").performScrollTo().performTextInput("餐饮")
        rule.onNode(hasText("微信") and isSelectable()).performScrollTo().performClick()
        click("保存并入账")
        rule.awaitSnackbar("已入账")
        // The recognized 25.00 is booked as the amount.
        assertEquals(0, BigDecimal(25).compareTo(book { activeEntries() }.single().input.amount))
        rule.onNodeWithText("撤销").performClick()
        rule.waitForIdle()
        assertTrue(book { activeEntries() }.isEmpty())
    }

    @Test
    fun pendingDraftsAreConfirmedRejectedAndUndone() {
        // Two notification drafts go to pending review, not to active entries, which is why the
        // overview offers two items to handle.
        book {
            LedgerIntake.ingest(this, draft("expense", "28.00", "外卖", "餐饮"), "notification", account("微信"))
            LedgerIntake.ingest(this, draft("expense", "15.00", "奶茶", "餐饮"), "notification", account("微信"))
        }
        rule.onNodeWithText("处理 2 条待核对").performClick()
        // Confirms the first of the two; undo then leaves no active entries.
        rule.onAllNodesWithText("确认入账")[0].performClick()
        rule.awaitSnackbar("已入账")
        assertEquals(1, book { activeEntries() }.size)
        rule.onNodeWithText("撤销").performClick()
        rule.waitForIdle()
        assertTrue(book { activeEntries() }.isEmpty())
        // onNodeWithText needs exactly one match, so a single pending draft is left here. Ignoring
        // it empties the pending list, and undo brings one back.
        rule.onNodeWithText("忽略").performClick()
        rule.awaitSnackbar("已忽略")
        assertTrue(book { pendingDrafts() }.isEmpty())
        rule.onNodeWithText("撤销").performClick()
        rule.waitForIdle()
        assertEquals(1, book { pendingDrafts() }.size)
    }

    @Test
    fun journalDetailRevokesRestoresAndShowsCorrections() {
        book {
            LedgerIntake.postManual(this, draft("expense", "32.00", "午饭", "餐饮"), account("微信"))
            LedgerIntake.postManual(this, draft("income", "8000.00", "工资", "工资"), account("银行卡"))
        }
        rule.openTab("流水")
        // The income and the lunch expense are both listed as manual entries.
        rule.onNodeWithText("收入 ¥ 8000.00", substring = true).assertExists()
        rule.onAllNodesWithText("手工记账").assertCountEquals(2)
        rule.onNodeWithText("支出 ¥ 32.00", substring = true).performClick()
        click("修改")
        // Replaces the amount with 35; after saving, exactly one active expense remains and its
        // amount is 35.
        rule.onNodeWithText("金额（元）").performTextReplacement("35")
        click("仅保存")
        rule.waitForIdle()
        val lunch = book { activeEntries() }.single { it.input.transactionType == "expense" }
        assertEquals(0, BigDecimal(35).compareTo(lunch.input.amount))
        // The detail shown is the corrected entry's, its postings in the money format.
        rule.onNodeWithText("已撤销").assertDoesNotExist()
        // Two formats: the posting row has two spaces after the account name, while the correction
        // record line matches with one space as a substring.
        rule.onNodeWithText("微信  ¥ -35.00").assertExists()
        rule.onNodeWithText("更正记录").assertExists()
        rule.onNodeWithText("微信 ¥ -35.00", substring = true).assertExists()
        // Revoking the shown entry leaves only the income active; undo restores both.
        click("撤销这笔")
        rule.awaitSnackbar("已撤销")
        assertEquals(1, book { activeEntries() }.size)
        rule.onNodeWithText("撤销").performClick()
        rule.waitForIdle()
        assertEquals(2, book { activeEntries() }.size)
    }

    @Test
    fun overviewAndReportsShowTheMonthPendingAndBudget() {
        // The budget is stored in cents: 300000 is shown below as ¥ 3000.00.
        services.settings.put(AppSettings.KEY_MONTHLY_BUDGET_CENTS, "300000")
        book {
            LedgerIntake.postManual(this, draft("expense", "32.00", "午饭", "餐饮"), account("微信"))
            LedgerIntake.postManual(this, draft("expense", "18.00", "打车", "交通"), account("支付宝"))
            LedgerIntake.postManual(this, draft("income", "8000.00", "工资", "工资"), account("银行卡"))
            LedgerIntake.ingest(this, draft("expense", "28.00", "外卖", "餐饮"), "notification", account("微信"))
            // Rent dated 40 days back always lies in an earlier month, since no month is longer
            // than 31 days.
            LedgerIntake.postManual(this, QuickDraft(Instant.now().minus(40, ChronoUnit.DAYS).toString(), "expense", "2650.00", "CNY", "房租", "住房"), account("银行卡"))
        }
        // This month's spending is 32.00 + 18.00 = 50.00. The pending 28.00 is not counted, and
        // the rent belongs to an earlier month. The remaining budget is 3000.00 - 50.00 = 2950.00.
        rule.onNodeWithText("¥ 50.00").assertExists()
        rule.onNodeWithText("本月收入 ¥ 8000.00 · 待核对尚未计入").assertExists()
        rule.onNodeWithText("待核对 1 条").assertExists()
        rule.onNodeWithText("本月预算 ¥ 3000.00 · 剩余 ¥ 2950.00").assertExists()
        rule.openTab("报表")
        rule.onNodeWithText("本月支出 ¥ 50.00").assertExists()
        rule.onNodeWithText("本月收入 ¥ 8000.00").assertExists()
        rule.onNodeWithText("月度预算 ¥ 3000.00 · 剩余 ¥ 2950.00").assertExists()
        rule.onNodeWithText("待核对 1 条，尚未计入").assertExists()
        // Only this month's entries are listed.
        rule.onAllNodesWithText("¥ 2650.00", substring = true).assertCountEquals(0)
        // Tapping a report row opens the journal detail of that entry.
        rule.onNodeWithText("支出 ¥ 18.00", substring = true).performClick()
        rule.onNodeWithText("流水详情").assertExists()
    }

    @Test
    fun accountsAreCreatedRenamedAndReconciled() {
        rule.openTab("设置")
        rule.onNodeWithText("账户管理").performClick()
        // Saving with an empty name is refused, since names must be 1 to 40 characters.
        click("保存账户")
        rule.awaitSnackbar("账户名称需为 1–40 个字符")
        rule.onNodeWithText("账户名称").performTextInput("招商银行")
        rule.onNodeWithText("当前实际余额（可留空）").performTextInput("1200.50")
        click("保存并核对余额")
        // Choosing the credit card / liability kind makes the next account a liability whose
        // balance is the owed amount.
        rule.onNodeWithText("信用卡 / 负债").performScrollTo().performClick()
        rule.onNodeWithText("账户名称").performTextInput("花呗")
        rule.onNodeWithText("当前已欠金额（多还款填负数，可留空）").performTextInput("300")
        click("保存并核对余额")
        rule.waitForIdle()
        val bank = account("招商银行")
        val card = vm.ledgerUi.value.accounts.single { it.name == "花呗" }
        assertEquals("liability", card.kind)
        // The owed 300 is stored on a liability account and reported as 300.00.
        assertEquals("300.00", vm.accountBalance(card.id))
        // Opens the existing account row. The rename keeps its id, and the new actual balance 1000
        // brings the balance from 1200.50 to 1000.00.
        rule.onNodeWithText("招商银行 · ", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("账户名称").performTextReplacement("招行储蓄")
        rule.onNodeWithText("当前实际余额（可留空）").performTextReplacement("1000")
        click("保存并核对余额")
        rule.waitForIdle()
        assertEquals("招行储蓄", vm.ledgerUi.value.accounts.single { it.id == bank }.name)
        assertEquals("1000.00", vm.accountBalance(bank))
    }

    @Test
    fun monthlyBudgetIsSetAndShownAndInvalidIsRefused() {
        rule.openTab("设置")
        rule.onNodeWithText("尚未设置").assertExists()
        rule.onNodeWithText("月度预算").performClick()
        // Non-numeric input is not saved, so the stored budget stays null.
        rule.onNodeWithText("每月预算（元）").performTextInput("三千")
        rule.onNodeWithText("保存预算").performClick()
        rule.waitForIdle()
        assertNull(AppSettings.monthlyBudget(services.settings))
        rule.onNodeWithText("每月预算（元）").performTextReplacement("3000")
        rule.onNodeWithText("保存预算").performClick()
        rule.awaitSnackbar("月度计划已保存")
        // Numeric input is saved and read back as 3000 by value.
        assertEquals(0, BigDecimal(3000).compareTo(AppSettings.monthlyBudget(services.settings)))
        rule.onNodeWithText("‹ 返回").performClick()
        // The settings summary shows the view model's budget text followed by the per-month unit.
        rule.onNodeWithText("${vm.budgetText.value} 元/月").assertExists()
    }
}
