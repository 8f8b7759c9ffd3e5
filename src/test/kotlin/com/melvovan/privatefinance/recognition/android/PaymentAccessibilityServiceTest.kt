/*
 * Runs PaymentAccessibilityService.observe under Robolectric with consent granted for one package.
 * A window from another package is refused without its nodes being read. A window from the allowed
 * package is captured without a template, has its amount read from the node with the amount view
 * id, and is routed to Accept. Recording it makes it the provider's last snapshot.
 */
package com.melvovan.privatefinance.recognition.android

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.recognition.core.AccessibilityCaptureDecision
import com.melvovan.privatefinance.recognition.core.AccessibilityNodeSnapshot
import com.melvovan.privatefinance.recognition.core.AccessibilitySourceConsent
import com.melvovan.privatefinance.recognition.core.RecognitionRouteAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PaymentAccessibilityServiceTest {
    /**
     * Fixes every window attribute except the package name and the node supplier, so the package
     * alone decides the outcome.
     */
    private fun observe(packageName: String, nodes: () -> List<AccessibilityNodeSnapshot>) = PaymentAccessibilityService.observe(
        packageName = packageName, windowClass = "PayResultActivity", connected = true, locked = false,
        signers = setOf("ab12"), versionCode = 7, applicationWindow = true, keyboardVisible = false, capturedAt = 1L, nodes = nodes,
    )

    /**
     * Consent is held by AccessibilityExperimentProvider rather than by this test instance, so it
     * is withdrawn after each test.
     */
    @After fun withdrawConsent() = AccessibilityExperimentProvider.applyConsent(false, emptyList())

    @Test fun onlyAnAllowedPackageIsReadAndRoutedToItsAmount() {
        AccessibilityExperimentProvider.applyConsent(true, listOf(AccessibilitySourceConsent("com.pay.allowed", true, 1L)))

        // The supplier calls fail, so reaching it would mean a refused window was read.
        val refused = observe("com.other.app") { fail("a refused window must not be read"); emptyList() }
        assertEquals(AccessibilityCaptureDecision.AppNotAllowed, refused.captureDecision)
        assertNull(refused.nodeCount)
        assertNull(refused.resultAmount)

        val captured = observe("com.pay.allowed") {
            listOf(
                AccessibilityNodeSnapshot("支付成功"),
                AccessibilityNodeSnapshot("¥12.50", viewId = "amount"),
                AccessibilityNodeSnapshot("998877", isPassword = true),
            )
        }
        assertEquals(AccessibilityCaptureDecision.CaptureWithoutTemplate, captured.captureDecision)
        // All three nodes are counted, the password node included, and the amount ¥12.50 comes
        // back as 12.5.
        assertEquals(3, captured.nodeCount)
        assertEquals("12.5", captured.resultAmount)
        assertEquals(RecognitionRouteAction.Accept, captured.routeAction)
        AccessibilityDiagnostics.record(captured)
        assertEquals(captured, AccessibilityExperimentProvider.lastSnapshot())
    }
}
