/*
 * Tests the lifecycle of a learned screen rule and the exact memory of non-financial inputs. A
 * rule is proposed from one confirmed result and passes through shadow review against further
 * samples. It is then enabled, matched, paused and revoked. Every lifecycle call returns a new
 * rule value, which the test threads through a var. Exact memory is remembered and found with the
 * same secret, and a match needs an identical value, an unexpired entry and no financial signal.
 */
package com.melvovan.privatefinance.recognition.core

import org.junit.Assert.*
import org.junit.Test

class LearningManagementTest {
    private val input = RecognitionInput("in", 1, RecognitionSource.SelectedImage, 0, imageRef = "content://a")
    private val screen = "付款成功\n订单金额 ¥23.50\n收款方：面馆\n账单详情"
    private val confirmed = RecognitionResult(
        RecognitionVerdict.Financial,
        RecognitionFields("23.5", "CNY", TransactionDirection.Expense, "面馆", true),
        stage = RecognitionStage.TextModel,
    )

    /**
     * proposeRule may return null; requireNotNull fails the test in that case.
     */
    private fun proposed() = requireNotNull(LearningManagement.proposeRule("r", input, screen, confirmed, 1_000, "s0"))

    /**
     * Only the amount of the confirmed fields is replaced, so each positive sample's result
     * carries the amount shown on its own screen.
     */
    private fun review(rule: LearnedRule, text: String, positive: Boolean, sample: String, amount: String = "23.5") =
        LearningManagement.reviewShadow(rule, input, text, confirmed.copy(fields = confirmed.fields.copy(amount = amount)), positive, sample)

    @Test
    fun ruleMovesFromCandidateThroughShadowToEnabledPausedAndRevoked() {
        var rule = proposed()
        // The anchor is the label in front of the amount on the screen.
        assertEquals("订单金额", rule.definition.amountAnchor)
        assertEquals(LearnedRuleLifecycle.Candidate, rule.lifecycle)
        // A Candidate rule cannot be enabled; the call throws.
        assertTrue(runCatching { LearningManagement.enable(rule) }.isFailure)

        // Five positive samples with distinct ids and amounts 1 to 5 move the rule into Shadow.
        for (i in 1..5) {
            rule = review(rule, screen.replace("23.50", "$i.00"), positive = true, sample = "p$i", amount = "$i").rule
        }
        assertEquals(LearnedRuleLifecycle.Shadow, rule.lifecycle)
        // Reviewing the already used sample id "p1" again is refused with a reason instead of
        // counting twice.
        assertEquals("该样本已复核过", review(rule, screen, true, "p1").reason)
        // One negative sample on a screen without the anchor, after the five positives, makes the
        // rule ready to enable.
        val ready = review(rule, "转账给朋友 ¥5.00", positive = false, sample = "n1")
        assertEquals(LearnedRuleLifecycle.ReadyToEnable, ready.rule.lifecycle)

        val enabled = LearningManagement.enable(ready.rule)
        assertEquals(LearnedRuleLifecycle.Enabled, enabled.lifecycle)
        // A matching screen showing 8.80 yields amount "8.8" with trailing zeros dropped, and the
        // direction comes from the learned rule.
        val hit = LearningManagement.matchEnabled(listOf(enabled), input, screen.replace("23.50", "8.80"), 2_000)
        assertEquals("8.8", hit?.second?.fields?.amount)
        assertEquals(TransactionDirection.Expense, hit?.second?.fields?.direction)

        // Pausing returns the rule to ReadyToEnable and keeps the reason. A paused rule no longer
        // matches.
        val paused = LearningManagement.pause(enabled, "用户暂停")
        assertEquals(LearnedRuleLifecycle.ReadyToEnable to "用户暂停", paused.lifecycle to paused.pauseReason)
        assertNull(LearningManagement.matchEnabled(listOf(paused), input, screen, 2_000))
        assertEquals(LearnedRuleLifecycle.Revoked, LearningManagement.revoke(paused).lifecycle)
    }

    @Test
    fun aWrongSampleKeepsTheRuleFromBecomingReady() {
        var rule = proposed()
        // The rule fires on a screen the user marks as not a transaction: a failure.
        val failed = review(rule, screen, positive = false, sample = "bad")
        // The rule fired on a screen the user rejected, so the sample id is kept as a failure.
        assertEquals(listOf("bad"), failed.rule.failedSampleIds)
        rule = failed.rule
        // The same five positives and one negative that readied the rule in the previous test
        // leave it in Shadow, because of the recorded failure.
        for (i in 1..5) rule = review(rule, screen, true, "p$i").rule
        rule = review(rule, "无关页面", false, "n1").rule
        assertEquals(LearnedRuleLifecycle.Shadow, rule.lifecycle)
    }

    @Test
    fun exactMemoryRemembersNonFinancialImagesUnlessLocalSaysFinancial() {
        val secret = ByteArray(32) { it.toByte() }
        val image = byteArrayOf(1, 2, 3)
        val nonFinancial = RecognitionResult(RecognitionVerdict.NonFinancial, stage = RecognitionStage.Rules)
        // A financial result is not remembered, so the call returns null.
        assertNull(LearningManagement.rememberExactNonFinancial("m", secret, input, ExactMemoryModality.NormalizedImage, image, confirmed, 0))
        val memory = assertNotNullAnd(LearningManagement.rememberExactNonFinancial("m", secret, input, ExactMemoryModality.NormalizedImage, image, nonFinancial, 0))

        fun find(value: ByteArray, now: Long = 1, financial: Boolean = false) = LearningManagement.findExactMemory(
            listOf(memory), secret, input, ExactMemoryModality.NormalizedImage, value, now,
            localFinancialBoundary = false, currentFinancial = financial,
        )
        assertEquals("m", find(image)?.id)
        // Changing one byte of the value finds nothing, so the match is exact.
        assertNull(find(byteArrayOf(1, 2, 4)))
        // A current financial signal suppresses an otherwise exact match.
        assertNull(find(image, financial = true))
        // At expiresAt the memory no longer matches, and pruning at that same instant removes it.
        // Expiry is therefore exclusive.
        assertNull(find(image, now = memory.expiresAt))
        assertEquals(emptyList<ExactMemory>(), LearningManagement.pruneMemories(listOf(memory), memory.expiresAt))
    }

    /**
     * Asserts the value is non-null and returns it with a non-null type.
     */
    private fun <T> assertNotNullAnd(value: T?): T = value.also(::assertNotNull)!!
}
