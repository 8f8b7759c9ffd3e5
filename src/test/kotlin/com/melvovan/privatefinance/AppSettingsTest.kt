package com.melvovan.privatefinance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppSettingsTest {
    @Test fun budgetTextBecomesCents() {
        assertEquals(310050L, parseCurrencyCents("3100.5"))
        assertEquals(310000L, parseCurrencyCents(" ¥3,100.00 "))
        assertNull(parseCurrencyCents("12.345"))
        assertNull(parseCurrencyCents("三千"))
    }
}
