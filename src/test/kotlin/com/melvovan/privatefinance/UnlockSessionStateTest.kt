/*
 * Checks UnlockSessionState's idle timeout and manual lock using explicit millisecond timestamps,
 * so no real clock is involved.
 */
package com.melvovan.privatefinance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UnlockSessionStateTest {
    @Test fun locksOnlyAfterMoreThanTenIdleMinutes() {
        val session = UnlockSessionState()
        assertTrue(session.locked.value)
        session.unlock(at = 1_000L)
        // 600_000 ms is ten minutes. Exactly ten idle minutes after unlock at 1_000 leaves the
        // session unlocked.
        session.onEnterForeground(at = 1_000L + 600_000L)
        assertFalse(session.locked.value)
        session.noteActivity(at = 2_000L)
        // Idle time is measured from the last noted activity, at 2_000 here. One millisecond past
        // ten minutes locks the session.
        session.onEnterForeground(at = 2_000L + 600_001L)
        assertTrue(session.locked.value)
    }

    @Test fun lockLocksAtOnceAndStopsActivityExtendingTheSession() {
        val session = UnlockSessionState()
        session.unlock(at = 1_000L)
        session.lock()
        assertTrue(session.locked.value)
        session.noteActivity(at = 5_000L)
        // After lock(), the activity at 5_000 is ignored, and lastActivityAt keeps the unlock time
        // of 1_000.
        assertEquals(1_000L, session.lastActivityAt)
    }
}
