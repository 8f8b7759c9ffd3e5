/*
 * Exposes the accessibility experiment to callers and forwards their consent choices and snapshot
 * observers to AccessibilityDiagnostics, which holds the shared state.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.AccessibilitySourceConsent

object AccessibilityExperimentProvider {
    val available: Boolean = true

    val canToggleExperiment: Boolean = true

    val unavailableReason: String = ""

    fun getAcceptedApps(): List<AccessibilityAppConsentStub> {
        // Builds one stub per template entry from its id and packageName.
        return DeviceAcceptedAccessibilityTemplates.entries.map {
            AccessibilityAppConsentStub(it.id, it.packageName)
        }
    }

    fun applyConsent(
        experimentEnabled: Boolean,
        consents: List<AccessibilitySourceConsent>,
    ) {
        // Denied entries are dropped and duplicates collapse, so a package listed as both allowed
        // and denied stays allowed.
        val allowedPackages = consents.filter { it.allowed }.map { it.packageName }.toSet()
        // The source counts as allowed only when at least one package was consented to.
        AccessibilityDiagnostics.setConsent(
            sourceAllowed = experimentEnabled && allowedPackages.isNotEmpty(),
            experimentAllowed = experimentEnabled,
            allowedPackages = allowedPackages,
        )
    }

    fun lastSnapshot(): AccessibilityHandTestSnapshot? = AccessibilityDiagnostics.lastSnapshot

    fun observeHandTest(listener: (AccessibilityHandTestSnapshot?) -> Unit) {
        // Replaces any earlier observer, which also receives null whenever applyConsent runs.
        AccessibilityDiagnostics.setSnapshotListener(listener)
    }
}
