/*
 * Checks quick entry on a MainViewModel built directly on the test application, with no UI. The
 * session is unlocked and the composer opened before queueQuick. An empty amount is refused, then
 * the parsed sentence is queued, the main looper is idled so the booking finishes, and the ledger
 * is read through peek.
 */
package com.melvovan.privatefinance

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainViewModelTest {
    @Test
    fun quickEntryIsBookedAndBlankAmountRefused() {
        val app = ApplicationProvider.getApplicationContext<FinanceApplication>()
        val viewModel = MainViewModel(app)
        viewModel.unlockSession.unlock()
        viewModel.openComposer()

        viewModel.queueQuick()
        assertEquals("请先填写金额", viewModel.messages.value.last().text)

        viewModel.updateComposerText("午饭 32")
        viewModel.parseQuick(viewModel.composerSession.value.text, "expense")
        viewModel.queueQuick()
        // Idling the main looper runs the pending booking work before the ledger is read.
        shadowOf(Looper.getMainLooper()).idle()

        val entries = app.services.ledger.peek { activeEntries() }
        assertEquals(1, entries.size)
        assertEquals(0, BigDecimal("32").compareTo(entries.single().input.amount))
        assertEquals("已入账", viewModel.messages.value.last().text)
    }
}
