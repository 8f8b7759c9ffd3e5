/*
 * Checks LocalModelProvider before initialize is called. It must report itself unavailable with
 * its fixed reason text. inspect must return exactly one check whose detail starts with "none/",
 * and that check must fail.
 */
package com.melvovan.privatefinance.recognition.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LocalModelProviderTest {
    @Test
    fun gateFailsTheRuntimeBeforeOneIsInitialized() {
        assertFalse(LocalModelProvider.available)
        assertEquals("端侧运行库不可用。", LocalModelProvider.unavailableReason)
        assertFalse(LocalModelProvider.inspect(true, true).single { it.detail.startsWith("none/") }.passed)
    }
}
