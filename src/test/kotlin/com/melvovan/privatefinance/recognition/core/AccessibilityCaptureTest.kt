/*
 * Checks the gate that decides whether an accessibility event may be captured, and the adapter
 * that turns captured node snapshots into recognition input. The gate test starts from a context
 * where every check passes and breaks one or two fields at a time. Where two fields are broken,
 * the expected result shows which refusal takes precedence. The adapter test shows that template
 * field order, template membership and the password flag shape the text.
 */
package com.melvovan.privatefinance.recognition.core

import org.junit.Assert.*
import org.junit.Test

class AccessibilityCaptureTest {
    /**
     * Baseline where every gate passes: all capture flags are on, and the sensitive filter,
     * keyboard and no-template switch are off.
     */
    private val allowed = AccessibilityCaptureContext(
        appAllowed = true, serviceConnected = true, globalCaptureEnabled = true, sensitiveFilterEnabled = false,
        packageName = "com.pay", signingCertificateHashes = setOf("ab"), versionCode = 1, windowClassName = "PayResult",
        eventWindowIsForeground = true, keyboardVisible = false, experimentalNoTemplate = false,
    )

    private fun decide(context: AccessibilityCaptureContext) = AccessibilityCaptureDecision.decide(context)

    @Test
    fun everyGateRefusesInOrder() {
        assertEquals(AccessibilityCaptureDecision.CaptureWithTemplate, decide(allowed))
        // The no-template switch changes only which kind of capture is chosen.
        assertEquals(AccessibilityCaptureDecision.CaptureWithoutTemplate, decide(allowed.copy(experimentalNoTemplate = true)))
        // With both the service disconnected and the app not allowed, the disconnection is
        // reported, so it is checked first.
        assertEquals(AccessibilityCaptureDecision.ServiceDisconnected, decide(allowed.copy(serviceConnected = false, appAllowed = false)))
        assertEquals(AccessibilityCaptureDecision.GlobalCaptureDisabled, decide(allowed.copy(globalCaptureEnabled = false)))
        // App permission is checked before keyboard visibility.
        assertEquals(AccessibilityCaptureDecision.AppNotAllowed, decide(allowed.copy(appAllowed = false, keyboardVisible = true)))
        assertEquals(AccessibilityCaptureDecision.SensitiveFiltered, decide(allowed.copy(sensitiveFilterEnabled = true)))
        assertEquals(AccessibilityCaptureDecision.NotForeground, decide(allowed.copy(eventWindowIsForeground = false)))
        assertEquals(AccessibilityCaptureDecision.KeyboardVisible, decide(allowed.copy(keyboardVisible = true)))
        // An empty set of signing hashes counts as an unverified signer.
        assertEquals(AccessibilityCaptureDecision.UnverifiedSigner, decide(allowed.copy(signingCertificateHashes = emptySet())))
    }

    @Test
    fun templateReadsItsFieldsAndPasswordsAreNeverRead() {
        val nodes = listOf(
            AccessibilityNodeSnapshot("广告", "ad"),
            AccessibilityNodeSnapshot("¥18.00", "amount"),
            AccessibilityNodeSnapshot("支付成功", "title"),
            AccessibilityNodeSnapshot("123456", "pin", isPassword = true),
        )
        // The template lists title, amount and pin, in that order.
        val template = AccessibilityTemplate("t", "com.pay", "2", listOf("title", "amount", "pin"))
        val input = AccessibilityInputAdapter.toRecognitionInput(nodes, "com.pay", template, 7)
        // Text follows template order, giving title then amount. The ad node is not in the
        // template and is left out. The pin node is dropped because it is a password, even though
        // the template names it.
        assertEquals("支付成功\n¥18.00", input.text)
        // sourceVersion joins template id and version with a slash: "t" and "2" give "t/2".
        assertEquals(RecognitionSource.Accessibility to "t/2", input.source to input.sourceVersion)
        // Hand-test input ignores templates and keeps the non-password nodes in screen order.
        assertEquals("广告\n¥18.00\n支付成功", AccessibilityInputAdapter.toHandTestInput(nodes, "com.pay", 7, "hand").text)
    }
}
