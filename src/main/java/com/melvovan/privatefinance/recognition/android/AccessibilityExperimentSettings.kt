package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.AccessibilitySourceConsent
import com.melvovan.privatefinance.security.SecureSettings

/** The accessibility capture experiment: its switch and one consent per app package. */
data class AccessibilityExperimentState(
    val experimentEnabled: Boolean = false,
    val sourceConsents: List<AccessibilitySourceConsent> = emptyList(),
)

/** Persists the experiment as AccessibilityExperimentDto JSON in SecureSettings. */
class AccessibilityExperimentSettings(private val settings: SecureSettings) {
    /** Unreadable JSON or another version gives the experiment off with no consents. */
    fun load(): AccessibilityExperimentState {
        val raw = settings.get(KEY) ?: return AccessibilityExperimentState()
        val dto = runCatching { learningJson.decodeFromString(AccessibilityExperimentDto.serializer(), raw) }.getOrNull()
            ?.takeIf { it.version == 1 } ?: return AccessibilityExperimentState()
        return AccessibilityExperimentState(
            dto.experimentEnabled,
            dto.consents.map { AccessibilitySourceConsent(it.packageName, it.allowed, it.consentedAt) },
        )
    }

    fun save(state: AccessibilityExperimentState) {
        val dto = AccessibilityExperimentDto(
            experimentEnabled = state.experimentEnabled,
            consents = state.sourceConsents.map { AccessibilityConsentDto(it.packageName, it.allowed, it.consentedAt) },
        )
        settings.put(KEY, learningJson.encodeToString(AccessibilityExperimentDto.serializer(), dto))
    }

    companion object {
        const val KEY = "recognition_accessibility_experiment_v1"
    }
}
