/*
 * Drives one ComposerSessionState through a full session: a voice launch can claim its automatic
 * dictation only once, transfer and income exclude each other, and text typed before closing
 * survives a reopen.
 */
package com.melvovan.privatefinance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ComposerSessionStateTest {
    @Test
    fun voiceLaunchDictatesOnceDirectionsExcludeEachOtherAndReopenKeepsText() {
        val state = ComposerSessionState()
        state.start(isIncome = true, shouldStartVoice = true)
        assertTrue(state.claimAutoVoice())
        assertFalse(state.claimAutoVoice())
        state.updateTransfer(true)
        assertFalse(state.session.value.income)
        // Transfer was true just before, so this shows that even setting income to false clears
        // transfer.
        state.updateIncome(false)
        assertFalse(state.session.value.transfer)
        state.updateText("午饭 32")
        state.close()
        state.reopen()
        assertEquals("午饭 32", state.session.value.text)
        assertTrue(state.session.value.isOpen)
    }
}
