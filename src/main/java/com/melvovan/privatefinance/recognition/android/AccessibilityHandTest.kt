/*
 * Supports a manual test of accessibility capture. It turns raw flags into an
 * AccessibilityCaptureContext, routes captured node snapshots through a RecognitionCoordinator,
 * and packs the decision and trace into an AccessibilityHandTestSnapshot. Every route call shares
 * one coordinator, and that coordinator is built with an OCR engine that cannot recognize
 * anything.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.AccessibilityCaptureContext
import com.melvovan.privatefinance.recognition.core.AccessibilityCaptureDecision
import com.melvovan.privatefinance.recognition.core.AccessibilityInputAdapter
import com.melvovan.privatefinance.recognition.core.AccessibilityNodeSnapshot
import com.melvovan.privatefinance.recognition.core.AccessibilityTemplate
import com.melvovan.privatefinance.recognition.core.OcrEngine
import com.melvovan.privatefinance.recognition.core.RecognitionCoordinator
import com.melvovan.privatefinance.recognition.core.RecognitionPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionTrace

object AccessibilityHandTest {
    /**
     * Any call to recognize throws via error, so a structured-text replay that reaches OCR fails
     * the hand test loudly instead of returning a result.
     */
    private val coordinator = RecognitionCoordinator(object : OcrEngine {
        override val version = "unused"
        override suspend fun recognize(imageRef: String) = error("accessibility path must not call OCR")
    })

    /**
     * Flags are renamed on the way in: locked becomes sensitiveFilterEnabled and applicationWindow
     * becomes eventWindowIsForeground. experimentalNoTemplate is true when no template matches
     * packageName, including when templates is empty.
     */
    fun decisionContext(
        packageAllowed: Boolean,
        connected: Boolean,
        experimentAllowed: Boolean,
        locked: Boolean,
        packageName: String,
        signers: Set<String>,
        versionCode: Long,
        windowClass: String,
        applicationWindow: Boolean,
        keyboardVisible: Boolean,
        templates: List<AccessibilityTemplate>,
    ) = AccessibilityCaptureContext(
        appAllowed = packageAllowed,
        serviceConnected = connected,
        globalCaptureEnabled = experimentAllowed,
        sensitiveFilterEnabled = locked,
        packageName = packageName,
        signingCertificateHashes = signers,
        versionCode = versionCode,
        windowClassName = windowClass,
        eventWindowIsForeground = applicationWindow,
        keyboardVisible = keyboardVisible,
        experimentalNoTemplate = templates.none { it.packageName == packageName },
    )

    fun route(
        nodes: List<AccessibilityNodeSnapshot>,
        packageName: String,
        template: AccessibilityTemplate?,
        capturedAt: Long,
        sourceVersion: String,
        experimentEnabled: Boolean,
    ): RecognitionTrace {
        // A known template yields template-driven input. With null, the generic hand-test adapter
        // is used instead, and only that path receives sourceVersion.
        val input = if (template != null) {
            AccessibilityInputAdapter.toRecognitionInput(nodes, packageName, template, capturedAt)
        } else {
            AccessibilityInputAdapter.toHandTestInput(nodes, packageName, capturedAt, sourceVersion)
        }
        return coordinator.replayStructuredText(
            input,
            RecognitionPolicy(experimentEnabled),
        )
    }

    /**
     * captureReason comes from decision.label(). Without a trace, routeAction, routeReason and
     * resultAmount stay null, and nodeCount stays null unless given.
     */
    fun snapshot(
        packageName: String,
        windowClass: String,
        decision: AccessibilityCaptureDecision,
        nodeCount: Int? = null,
        trace: RecognitionTrace? = null,
    ) = AccessibilityHandTestSnapshot(
        packageName = packageName,
        windowClassName = windowClass,
        captureDecision = decision,
        captureReason = decision.label(),
        nodeCount = nodeCount,
        routeAction = trace?.route?.action,
        routeReason = trace?.route?.reason,
        resultAmount = trace?.result?.fields?.amount,
    )
}
