/*
 * Tests TrustedNotificationIntake's steps over a fresh ledger and the template file shipped in the
 * app assets. classify turns package, title and text into either Ready with parsed fields or
 * Settled with a final result. commit writes a Ready decision as a draft or an entry depending on
 * the rules given, while commitModelProposal and applyModelCategory cover results from a model.
 */
package com.melvovan.privatefinance.notify

import com.melvovan.privatefinance.ledger.JsonlEventLog
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.ensureDefaultAccounts
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateCurrency
import com.melvovan.privatefinance.recognition.core.TemplateClause
import com.melvovan.privatefinance.recognition.core.TemplateDraft
import com.melvovan.privatefinance.recognition.core.TemplateEvidence
import com.melvovan.privatefinance.recognition.core.TemplateProposal
import com.melvovan.privatefinance.recognition.core.TemplateProposalClause
import com.melvovan.privatefinance.recognition.core.TemplateRuleState
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrustedNotificationIntakeTest {
    private val book = LedgerBook("device", JsonlEventLog(Files.createTempDirectory("intake").toFile())).apply { ensureDefaultAccounts() }
    /**
     * Read by relative path from the source tree, so tests must run with the module directory as
     * the working directory.
     */
    private val templates = File("src/main/assets/notification-templates.json").readText()
    private val on = AutoSettings(enabled = true)

    /**
     * Every call passes the same package-derived keys and, unless given, the same timestamp.
     */
    private fun classify(pkg: String, title: String, text: String, at: Long = 1_700_000_000_000) =
        TrustedNotificationIntake.classify(book, on, pkg, title, listOf(text), at, templates, "$pkg:k", 1, "$pkg:k#1")

    /**
     * Builds a proposal that takes part in rules, matches one counterparty exactly, assigns 餐饮, is
     * scoped to a single source and carries evidence of 3 and 0. autoPost sets mayAutoPost.
     */
    private fun rule(source: String, autoPost: Boolean) = TemplateProposal(
        TemplateRuleState("r", participatesInRules = true, mayAutoPost = autoPost),
        TemplateDraft("c", "餐饮", listOf(TemplateProposalClause(TemplateClause.CounterpartyEquals, "瑞幸咖啡")), scopeKey = source),
        TemplateEvidence(3, 0),
    )

    @Test fun paymentWordingIsReadByTheShippedTemplates() {
        val wechat = classify("com.tencent.mm", "微信支付", "微信支付收款25.00元（付款方：张三）") as NotificationDecision.Ready
        assertEquals(listOf("income", "25.00", "张三", "微信"), with(wechat.parsed) { listOf(transaction_type, amount, counterparty, wechat.source) })
        val alipay = classify("com.eg.android.AlipayGphone", "交易提醒", "你已成功付款12.50元给瑞幸咖啡") as NotificationDecision.Ready
        assertEquals(listOf("expense", "12.50", "瑞幸咖啡"), with(alipay.parsed) { listOf(transaction_type, amount, counterparty) })
        // Ordinary chat text from the same package is settled as Actionable rather than parsed.
        val chat = classify("com.tencent.mm", "张三", "晚上一起吃饭吗") as NotificationDecision.Settled
        assertEquals(NotificationListDisposition.Actionable, chat.result.disposition)
    }

    @Test fun ruleOfAnotherSourceOrWithoutAutoPostOnlyDrafts() {
        val ready = classify("com.tencent.mm", "微信支付", "微信支付凭证：已支付¥18.00，收款方：瑞幸咖啡") as NotificationDecision.Ready
        // One rule is scoped to another source, and the matching-source rule may not auto-post.
        // The result is a pending draft with category 餐饮 and no entry.
        val drafted = TrustedNotificationIntake.commit(book, on, ready, listOf(rule("支付宝", true), rule("微信", false)))
        assertTrue(drafted.message.startsWith("已进入待核对"))
        assertEquals("餐饮", book.drafts.getValue(drafted.draftId!!).input.category)
        assertTrue(book.activeEntries().isEmpty())
    }

    @Test fun modelProposalBecomesReviewDraftOnceAndForeignIsRefused() {
        // The template-read result for text that templates cannot parse is what the model
        // proposals are committed against.
        val ruleResult = (classify("com.tencent.mm", "微信", "转账") as NotificationDecision.Settled).result
        fun proposal(currency: RecognitionCandidateCurrency) = ModelProposal(
            "微信", 1_700_000_000_000, "1,200.00", "expense", "房东", "d1", currency, null, emptyList(), "c1", "k", 1, "e1",
        )
        val first = TrustedNotificationIntake.commitModelProposal(book, on, proposal(RecognitionCandidateCurrency.Unknown), ruleResult)
        assertEquals("PENDING_REVIEW_MODEL", first.reasonCode)
        // The model's "1,200.00" is read as 1200.00, with the thousands separator dropped.
        assertEquals(BigDecimal("1200.00"), book.drafts.getValue(first.draftId!!).input.amount)
        val again = TrustedNotificationIntake.commitModelProposal(book, on, proposal(RecognitionCandidateCurrency.Unknown), ruleResult)
        // The same proposal again is refused as DUPLICATE. A Foreign-currency proposal creates no
        // draft, leaving one draft in total.
        assertEquals("DUPLICATE", again.reasonCode)
        val foreign = TrustedNotificationIntake.commitModelProposal(book, on, proposal(RecognitionCandidateCurrency.Foreign), ruleResult)
        assertNull(foreign.draftId)
        assertEquals(1, book.drafts.size)
    }

    @Test fun modelCategoryIsWrittenOnlyOntoTheDraftAsSeen() {
        val ready = classify("com.tencent.mm", "微信支付", "已支付¥9.90，收款方：便利店") as NotificationDecision.Ready
        val id = TrustedNotificationIntake.commit(book, on, ready, emptyList()).draftId!!
        // Snapshot of the draft's classification revision, used below as the expected revision.
        val seen = TrustedNotificationIntake.classificationSnapshot(book, id)!!
        val vocabulary = setOf("日用", "餐饮")
        // Refused because the expected amount "9.8" does not match the draft's 9.90.
        assertFalse(TrustedNotificationIntake.applyModelCategory(book, id, "日用", vocabulary, "便利店", "9.8"))
        // Refused because 飞行 is not in the allowed vocabulary.
        assertFalse(TrustedNotificationIntake.applyModelCategory(book, id, "飞行", vocabulary, expectedRevision = seen))
        assertTrue(TrustedNotificationIntake.applyModelCategory(book, id, "日用", vocabulary, "便利店", "9.9"))
        // The earlier write of 日用 made the old snapshot stale, so this write is refused and the
        // category stays 日用.
        assertFalse(TrustedNotificationIntake.applyModelCategory(book, id, "餐饮", vocabulary, expectedRevision = seen))
        assertEquals("日用", book.drafts.getValue(id).input.category)
    }
}
