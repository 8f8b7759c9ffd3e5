package com.melvovan.privatefinance

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** The app's own view model, built on the manifest's FinanceApplication as MainActivity builds it, unlocked. */
internal fun unlockedViewModel() =
    MainViewModel(ApplicationProvider.getApplicationContext<FinanceApplication>()).apply { unlockSession.unlock() }

/** Runs the main looper (where viewModelScope works) until [done] holds. */
internal fun idleUntil(seconds: Int = 60, done: () -> Boolean) {
    repeat(seconds * 50) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    error("timed out")
}

internal val MainViewModel.lastMessage get() = messages.value.lastOrNull()?.text
