/*
 * Exercises learning through MainViewModel without UI. One test covers template proposals derived
 * from repeated confirmed entries. The other covers learned rules and memories built from reviewed
 * screenshot replays. Each test starts from unlockedViewModel, writes drafts into the ledger or
 * replays picked screenshots, then calls view-model actions and reads its state values. The rule
 * lifecycle is walked in an order the view model checks: shadow validation needs positives and a
 * negative, then the rule is enabled, paused, edited, revoked and deleted.
 */
package com.melvovan.privatefinance

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.recognition.core.LearnedRuleLifecycle
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** J18 template learning and J19 rules and memories, through MainViewModel on FinanceApplication. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class LearningJobsTest {
    @Test
    fun templateRuleIsEnabledAndApprovedForAutoPost() {
        val vm = unlockedViewModel()
        // Three confirmed drafts share category, counterparty and source account. "3$i.00" gives
        // amounts 30.00, 31.00 and 32.00. Together they yield exactly one template proposal.
        repeat(3) { i ->
            vm.services.ledger.withBook {
                val input = DraftInput(amount = BigDecimal("3$i.00"), category = "餐饮", counterparty = "星巴克", sourceAccountId = defaultSourceAccountId("expense", "CNY", "微信"))
                confirmDraft(createDraft(input, "wechat").id)
            }
        }
        vm.refreshTemplateProposals()
        val ruleId = vm.templateProposals.value.single().state.ruleId
        // Re-reads the single proposal on each call, so every assertion sees the state published
        // after the latest setter.
        fun state() = vm.templateProposals.value.single().state
        // Auto-posting is a second approval: it is refused while the rule is not enabled.
        vm.setTemplateAutoPost(ruleId, true)
        assertFalse(state().mayAutoPost)
        vm.setTemplateEnabled(ruleId, true)
        vm.setTemplateAutoPost(ruleId, true)
        assertTrue(state().participatesInRules && state().mayAutoPost)
        // Auto-post is cleared before the rule is disabled; afterwards neither flag is set.
        vm.setTemplateAutoPost(ruleId, false)
        vm.setTemplateEnabled(ruleId, false)
        assertFalse(state().participatesInRules || state().mayAutoPost)
    }

    @Test
    fun learnedRulesAndMemoriesFollowReviewedScreenshots() {
        val vm = unlockedViewModel()
        vm.setRecognitionExperimentEnabled(true)
        vm.setSimilarShadowEnabled(true)
        // Replays a generated screenshot with the given text lines and returns only after the
        // replay stops running, so the caller can review its result.
        fun replay(name: String, vararg text: String) {
            vm.replaySelectedImage(pickedScreenshot(name, *text).toString())
            idleUntil(120) { !vm.recognitionReplay.value.running }
        }
        fun rule() = vm.recognitionLearning.value.rules.single()
        // Five payment screenshots with different amounts, each reviewed as a match for the single
        // learned rule that rule() expects to exist.
        for (cents in listOf("32.50", "12.30", "8.80", "45.00", "19.90")) {
            replay("pay$cents.png", "Starbucks", "RMB -$cents")
            vm.reviewCurrentReplay(rule().id, shouldMatch = true)
        }
        // Five positives but no negative yet: the rule cannot be enabled.
        vm.enableLearnedRule(rule().id)
        assertEquals("规则需先完成影子验证", vm.lastMessage)
        replay("chat.png", "Hello world", "See you soon")
        vm.reviewCurrentReplay(rule().id, shouldMatch = false)
        // The collected message texts are the assertion message, so a mismatch shows what was
        // reported instead.
        assertEquals(vm.messages.value.map { it.text }.toString(), "影子验证完成，可以启用", vm.lastMessage)
        vm.enableLearnedRule(rule().id)
        assertEquals(LearnedRuleLifecycle.Enabled, rule().lifecycle)
        vm.pauseLearnedRule(rule().id)
        // Pausing drops the rule back to ReadyToEnable and records the user-pause reason.
        assertEquals(listOf(LearnedRuleLifecycle.ReadyToEnable, "用户暂停"), listOf(rule().lifecycle, rule().pauseReason))
        vm.editLearnedRule(rule().id, "Starbucks、Coffee", "RMB", "", "", "")
        // Editing the keywords raises the version to 2 and returns the rule to Candidate.
        assertEquals(listOf(2, LearnedRuleLifecycle.Candidate), listOf(rule().version, rule().lifecycle))
        vm.revokeLearnedRule(rule().id)
        assertEquals(LearnedRuleLifecycle.Revoked, rule().lifecycle)
        vm.deleteLearnedRule(rule().id)
        assertTrue(vm.recognitionLearning.value.rules.isEmpty())

        // The non-financial screenshot left an exact and a similar memory; the same image now hits the exact one.
        val memory = vm.recognitionLearning.value.memories.single()
        assertEquals(memory.id, vm.similarLearning.value.memories.single().exactOrigin.id)
        replay("chat.png", "Hello world", "See you soon")
        assertEquals(memory.id, vm.recognitionReplay.value.exactMemoryHit)
        // A reason made only of spaces is refused.
        vm.editExactMemoryReason(memory.id, "  ")
        assertEquals("记忆说明不能为空", vm.lastMessage)
        vm.toggleExactMemory(memory.id)
        vm.toggleSimilarMemory(memory.id)
        // Toggling in each list disables the same memory in both.
        assertFalse(vm.recognitionLearning.value.memories.single().enabled || vm.similarLearning.value.memories.single().exactOrigin.enabled)
        vm.clearLearningMemory()
        assertTrue(vm.recognitionLearning.value.memories.isEmpty() && vm.similarLearning.value.memories.isEmpty())
    }
}
