/*
 * Tests NotificationListenerHealth and AutoBookkeepingSettings through in-memory maps passed as
 * read and write lambdas. Building a new instance over the same map shows what persists between
 * instances.
 */
package com.melvovan.privatefinance.notify

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationListenerHealthTest {
    private val stored = HashMap<String, String?>()
    /**
     * Each call builds a new instance over the shared map.
     */
    private fun health() = NotificationListenerHealth(read = { stored[it] }, write = { key, value -> stored[key] = value })

    @Test fun rebindIsThrottledForcedOnlyWhenDisconnectedAndGranted() {
        val health = health()
        // Without granted access, even a forced rebind is refused.
        assertFalse(health.claimRebind(accessGranted = false, force = true))
        assertTrue(health.claimRebind(true))
        // A second unforced claim right after the first is throttled. force bypasses the throttle
        // only while disconnected, so after markConnected it is refused too.
        assertFalse(health.claimRebind(true))
        assertTrue(health.claimRebind(true, true))
        health.markConnected()
        assertFalse(health.claimRebind(true, true))
    }

    @Test fun healthAndSettingsSurviveANewInstance() {
        health().markOutcome(IntakeResult("微信", 5, "已自动入账", NotificationListDisposition.Posted))
        assertEquals("已自动入账", health().snapshot.value.lastOutcome)
        val prefs = HashMap<String, String>()
        val settings = AutoBookkeepingSettings({ prefs[it] }, { key, value -> prefs[key] = value; true })
        settings.update(AutoSettings(enabled = true, remoteModel = true))
        // The new instance reads back exactly what the first one stored.
        assertEquals(AutoSettings(enabled = true, remoteModel = true), AutoBookkeepingSettings({ prefs[it] }, { _, _ -> true }).state.value)
        // This writer stores nothing and reports false, so the next read still finds the earlier
        // enabled settings.
        AutoBookkeepingSettings({ prefs[it] }, { _, _ -> false }).apply { update(AutoSettings()) }
        assertTrue(AutoBookkeepingSettings({ prefs[it] }, { _, _ -> true }).state.value.enabled)
    }
}
