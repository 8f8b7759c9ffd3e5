/*
 * Tracks whether the app is locked. It starts locked, and unlock clears the flag and stamps the
 * time. Entering the foreground relocks once more than timeoutMs has passed since the last noted
 * activity.
 */
package com.melvovan.privatefinance

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

class UnlockSessionState(
    private val timeoutMs: Long = 600_000L,
) {
    private val _locked = mutableStateOf(true)
    val locked: State<Boolean> = _locked

    internal var lastActivityAt = 0L
        private set
    internal var now: () -> Long = { System.currentTimeMillis() }

    fun onEnterForeground(at: Long = now()) {
        // With the default 600000 ms and activity at 1000, foreground at 601001 relocks, while
        // 601000 stays unlocked.
        if (!_locked.value && at - lastActivityAt > timeoutMs) {
            _locked.value = true
        }
    }

    fun unlock(at: Long = now()) {
        _locked.value = false
        lastActivityAt = at
    }

    fun lock() {
        _locked.value = true
    }

    fun noteActivity(at: Long = now()) {
        // Activity while locked is ignored, so the timestamp only moves within an unlocked
        // session.
        if (!_locked.value) lastActivityAt = at
    }
}
