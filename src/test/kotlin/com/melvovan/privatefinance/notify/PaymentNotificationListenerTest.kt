/*
 * Runs PaymentNotificationListener under Robolectric against the application's shared services.
 * Tests post built StatusBarNotifications and watch the ledger and the notification health
 * snapshot. Processing is asynchronous, so helpers poll: postAndAwaitOutcome waits for the outcome
 * text or time to change, and postAndSettle waits for the ledger revision to move and then sleeps
 * so a late write would still show. Each test first switches auto bookkeeping on or off through
 * services.autoSettings.
 */
package com.melvovan.privatefinance.notify

import android.app.Notification
import android.content.ComponentName
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.FinanceApplication
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.recognition.android.TemplateAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class PaymentNotificationListenerTest {
    private val app = ApplicationProvider.getApplicationContext<FinanceApplication>()
    private val services = app.services
    /**
     * The service is created through Robolectric so its onCreate has run before any notification
     * is delivered.
     */
    private val listener = Robolectric.buildService(PaymentNotificationListener::class.java).create().get()
    private val wechatPay = "已支付¥18.00，收款方：瑞幸咖啡"

    private fun post(pkg: String, text: String, at: Long) {
        val notification = Notification.Builder(app, "pay").setContentTitle("微信支付").setContentText(text).build()
        // at becomes the post time, so the same package, id, text and time give an identical
        // notification for the repeat test.
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 7, null, 0, 0, notification, Process.myUserHandle(), null, at))
    }

    /** Posts and waits until the listener reports the outcome of that notification. */
    private fun postAndAwaitOutcome(text: String, at: Long): String {
        val before = services.notificationHealth.snapshot.value
        post("com.tencent.mm", text, at)
        // A change in either field counts, because a repeat can produce the same outcome text at a
        // new time.
        awaitTrue { services.notificationHealth.snapshot.value.let { it.lastOutcome != before.lastOutcome || it.lastOutcomeAt != before.lastOutcomeAt } }
        return services.notificationHealth.snapshot.value.lastOutcome!!
    }

    /** Posts and waits until the rules have read it, then gives any write time to happen. */
    private fun postAndSettle(pkg: String, at: Long) {
        val revision = services.ledger.revisions.value
        post(pkg, wechatPay, at)
        // Waits for any ledger revision change after posting, then sleeps 500 ms so a write that
        // follows would be visible to the assertions.
        awaitTrue { services.ledger.revisions.value > revision }
        Thread.sleep(500)
    }

    private fun awaitTrue(condition: () -> Boolean) {
        // Polls every 20 ms for up to ten seconds, after which check throws IllegalStateException
        // with "timed out".
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Reads through peek, so checking drafts does not move the ledger revision.
     */
    private fun pendingDrafts() = services.ledger.peek { pendingDrafts() }

    @Test fun paymentBecomesOnePendingDraftAndItsRepeatIsADuplicate() {
        services.autoSettings.update(AutoSettings(enabled = true))
        assertEquals("已进入待核对", postAndAwaitOutcome(wechatPay, 1_700_000_000_000))
        val draft = pendingDrafts().single()
        assertEquals(listOf("微信", "瑞幸咖啡", "18.00"), listOf(draft.source, draft.input.counterparty, draft.input.amount.toPlainString()))
        assertEquals("重复通知，未重复记账", postAndAwaitOutcome(wechatPay, 1_700_000_000_000))
        // The repeat created neither another draft nor an entry, leaving one record in total.
        assertEquals(1, services.ledger.peek { drafts.size + entries.size })
        assertEquals(1L, services.notificationHealth.snapshot.value.recognizedCount)
    }

    @Test fun approvedLearnedRuleAutoPostsTheEntry() {
        services.autoSettings.update(AutoSettings(enabled = true))
        // Three confirmed drafts with the same counterparty and amount on three days must yield
        // exactly one template proposal, because single throws otherwise.
        val ruleId = services.ledger.withBook {
            val account = defaultSourceAccountId("expense", "CNY", "微信")
            (1..3).forEach { day ->
                val draft = QuickDraft("2026-03-0${day}T12:00:00Z", "expense", "18.00", "CNY", "瑞幸咖啡", "餐饮")
                confirmDraft(LedgerIntake.ingest(this, draft, "微信", account)!!.id)
            }
            services.templates.proposals(this).single().state.ruleId
        }
        val book = services.ledger.peek { this }
        // Only after the rule is both enabled and approved for auto-posting does the next payment
        // post directly instead of becoming a draft.
        assertTrue(services.templates.decide(book, ruleId, TemplateAction.Enable))
        assertTrue(services.templates.decide(book, ruleId, TemplateAction.ApproveAutoPost))
        assertEquals("已自动入账", postAndAwaitOutcome(wechatPay, 1_700_000_000_000))
        // Four entries: the three confirmed drafts plus the auto-posted payment.
        assertEquals(4, services.ledger.peek { activeEntries().size })
        assertTrue(pendingDrafts().isEmpty())
    }

    @Test fun nothingIsBookedFromAnUnacceptedPackageOrWhileOff() {
        services.autoSettings.update(AutoSettings(enabled = true))
        // First an unaccepted package while enabled, then the accepted package while disabled.
        // Neither books anything or records an outcome.
        postAndSettle("com.example.chat", 1_700_000_000_000)
        services.autoSettings.update(AutoSettings(enabled = false))
        postAndSettle("com.tencent.mm", 1_700_000_100_000)
        assertEquals(0, services.ledger.peek { drafts.size + entries.size })
        assertEquals(null, services.notificationHealth.snapshot.value.lastOutcome)
    }

    @Test fun healthFollowsConnectionAndAsksForRebindWhenGranted() {
        listener.onListenerConnected()
        assertTrue(services.notificationHealth.snapshot.value.connected)
        val component = ComponentName(app, PaymentNotificationListener::class.java).flattenToString()
        // Listing the component as an enabled listener counts as granted access, so the disconnect
        // records a rebind request time.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", component)
        listener.onListenerDisconnected()
        val health = services.notificationHealth.snapshot.value
        assertEquals(false, health.connected)
        assertTrue(health.rebindRequestedAt > 0)
    }
}
