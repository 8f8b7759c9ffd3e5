/*
 * Tests that the template learning service turns repeated confirmed ledger entries into a rule
 * proposal. The test walks the rule through enabling and auto-post approval, then contradicts it
 * with a correction so that it is set aside. A real ledger book feeds the service; it is backed by
 * a JSONL event log in a temporary directory and starts with default accounts. Secure settings
 * come from the Robolectric application context.
 */
package com.melvovan.privatefinance.recognition.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.JsonlEventLog
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.ledger.ensureDefaultAccounts
import com.melvovan.privatefinance.security.SecureSettings
import java.math.BigDecimal
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TemplateLearningServiceTest {
    private val book = LedgerBook("device-a", JsonlEventLog(Files.createTempDirectory("ledger").toFile())).apply { ensureDefaultAccounts() }
    private val service = TemplateLearningService(SecureSettings(ApplicationProvider.getApplicationContext()))

    /**
     * Creates a WeChat-sourced expense draft and confirms it at once. Category and counterparty
     * are always the same and only the amount varies, so every call is evidence for one rule.
     */
    private fun confirm(amount: String) = book.confirmDraft(
        book.createDraft(
            DraftInput(
                amount = BigDecimal(amount), category = "餐饮", counterparty = "星巴克",
                sourceAccountId = book.defaultSourceAccountId("expense", "CNY", "微信"),
            ),
            "wechat",
        ).id,
    )

    @Test fun confirmedRecordsGiveARuleThatIsEnabledThenSetAsideWhenContradicted() {
        confirm("30.00")
        confirm("31.00")
        // single() fails unless two matching confirmations already yield exactly one proposal.
        val ruleId = service.proposals(book).single().state.ruleId
        // Two confirmations are not enough to enable the rule.
        assertFalse(service.decide(book, ruleId, TemplateAction.Enable))
        val third = confirm("32.00")
        // The third confirmation makes the proposal offerable.
        assertTrue(service.proposals(book).single().isOfferable)
        // Auto-post approval is refused while the rule is not yet enabled, so Enable must come
        // first.
        assertFalse(service.decide(book, ruleId, TemplateAction.ApproveAutoPost))
        assertTrue(service.decide(book, ruleId, TemplateAction.Enable))
        assertTrue(service.decide(book, ruleId, TemplateAction.ApproveAutoPost))
        assertEquals(listOf("餐饮"), service.activeRules(book).map { it.draft.category })

        // Recategorising the third entry as shopping contradicts the learned category. The
        // evidence later counts this as one negative.
        book.correctEntry(third.id, third.input.copy(category = "购物"))
        confirm("33.00")
        // The correction changes the rule's state only after feedback is applied.
        service.applyRuleFeedback(book)
        val proposal = service.proposals(book).single()
        // Set aside means the rule needs review and may not auto-post, and it drops out of the
        // active rules.
        assertTrue(proposal.state.needsReview && !proposal.state.mayAutoPost)
        assertEquals(1, proposal.evidence.negatives)
        assertTrue(service.activeRules(book).isEmpty())
    }
}
