/*
 * Checks that the screenshot authorization gate hands out one request per prompt. A request can be
 * consumed only once, while unlocked, and only if nothing has invalidated it since.
 */
package com.melvovan.privatefinance.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenshotAuthorizationGateTest {
    @Test fun grantsOncePerPrompt() {
        val gate = ScreenshotAuthorizationGate()
        // begin() returns a request that a single unlocked consume accepts.
        val request = gate.begin()!!
        assertTrue(gate.consume(request, unlocked = true))
        assertFalse(gate.consume(request, unlocked = true))
    }

    @Test fun refusesAfterBackgroundFailureNewPromptOrWhileLocked() {
        val gate = ScreenshotAuthorizationGate()
        val backgrounded = gate.begin()!!
        gate.onBackground()
        // No prompt can begin while the app is in the background.
        assertNull(gate.begin())
        gate.onForeground()
        // A request begun before backgrounding stays invalid after returning to the foreground.
        assertFalse(gate.consume(backgrounded, unlocked = true))

        val failed = gate.begin()!!
        gate.fail(failed)
        // A request marked failed cannot be consumed.
        assertFalse(gate.consume(failed, unlocked = true))

        val replaced = gate.begin()!!
        val current = gate.begin()!!
        // A newer begin() invalidates the earlier request.
        assertFalse(gate.consume(replaced, unlocked = true))

        // Consuming while locked fails and also spends the request, so the later unlocked attempt
        // fails too.
        assertFalse(gate.consume(current, unlocked = false))
        assertFalse(gate.consume(current, unlocked = true))
    }
}
