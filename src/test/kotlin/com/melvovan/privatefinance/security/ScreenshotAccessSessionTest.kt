/*
 * Checks how the screenshot access session's snapshot follows a foreground grant, a timed grant,
 * going to the background and protection.
 */
package com.melvovan.privatefinance.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenshotAccessSessionTest {
    @Test fun snapshotFollowsGrantsExpiryAndProtection() {
        val session = ScreenshotAccessSession()
        assertFalse(session.snapshot().allowed)

        session.allowForForeground()
        // A foreground grant has no time limit and holds even at Long.MAX_VALUE.
        assertTrue(session.snapshot().allowedAt(Long.MAX_VALUE))

        session.allowUntil(nowElapsedMs = 5_000L, durationMs = 600_000L)
        // 5,000 plus 600,000 gives 605,000. Access holds at 604,999 but not at 605,000, so the end
        // is exclusive.
        assertEquals(605_000L, session.snapshot().untilElapsedMs)
        assertTrue(session.snapshot().allowedAt(604_999L))
        assertFalse(session.snapshot().allowedAt(605_000L))

        session.onBackground()
        assertFalse(session.snapshot().allowed)
        // Going to the background ends the grant and records why.
        assertTrue(session.snapshot().endedByBackground)

        session.allowForForeground()
        session.protect()
        // protect() resets the snapshot to its default, clearing the foreground grant.
        assertEquals(ScreenshotAccessSnapshot(), session.snapshot())
    }
}
