package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.AccessibilityCaptureDecision
import com.melvovan.privatefinance.recognition.core.AccessibilityTemplate
import com.melvovan.privatefinance.recognition.core.RecognitionRouteAction

/** The last accessibility hand test: app and window, capture decision, and where the text was routed. */
data class AccessibilityHandTestSnapshot(
    val packageName: String = "",
    val windowClassName: String = "",
    val captureDecision: AccessibilityCaptureDecision = AccessibilityCaptureDecision.ServiceDisconnected,
    val captureReason: String = "",
    val nodeCount: Int? = null,
    val routeAction: RecognitionRouteAction? = null,
    val routeReason: String? = null,
    val resultAmount: String? = null,
)

/** One app offered in the accessibility consent list. */
data class AccessibilityAppConsentStub(val id: String, val packageName: String)

/**
 * The screen templates accepted for accessibility capture on this device. None is shipped yet, so
 * every allowed app takes the hand-test path (all visible text, no template).
 */
object DeviceAcceptedAccessibilityTemplates {
    val entries: List<AccessibilityTemplate> = emptyList()
}
