/*
 * Keeps a process-wide live-suppress switch and saved cosmetic region, and mirrors them to
 * key-value storage once bound. attach or bind loads the stored state through the given getter and
 * setter. Each later change goes through persist, which updates memory first and then saves. Reads
 * are unsynchronized but see the latest volatile state.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.security.SecureSettings

object SimilarLiveSuppressProvider {
    val available: Boolean = true

    val canEnableLiveSuppress: Boolean = true

    val unavailableReason: String = ""

    @Volatile
    private var state: ExperimentalSimilarSuppressState =
        ExperimentalSimilarSuppressState()

    @Volatile
    private var settings: ExperimentalSimilarSuppressSettings? = null

    val liveSuppressEnabled: Boolean
        get() = state.liveSuppressEnabled

    val savedRegion: HandTestCosmeticRegion?
        get() = state.savedRegion

    @Synchronized
    fun attach(secureSettings: SecureSettings) {
        bind(
            getValue = secureSettings::get,
            putValue = secureSettings::put,
        )
    }

    @Synchronized
    fun bind(
        getValue: (String) -> String?,
        putValue: (String, String) -> Unit,
    ) {
        // The settings are set before loading, so later changes save to this store.
        val loaded = ExperimentalSimilarSuppressSettings(getValue, putValue)
        settings = loaded
        state = loaded.load()
    }

    @Synchronized
    fun reset() {
        // After reset, changes stay in memory only until the next bind, because persist skips
        // saving while settings is null.
        settings = null
        state = ExperimentalSimilarSuppressState()
    }

    @Synchronized
    fun setLiveSuppressEnabled(enabled: Boolean) {
        persist(state.copy(liveSuppressEnabled = enabled))
    }

    @Synchronized
    fun saveRegion(region: HandTestCosmeticRegion?) {
        persist(state.copy(savedRegion = region))
    }

    fun regionForFeatures(): ReviewedCosmeticRegion? = state.savedRegion?.toReviewed()

    /**
     * With suppress enabled and a region saved, this still returns false when the region does not
     * fit the current image.
     */
    fun liveSuppressAllowed(regionFitsCurrentImage: Boolean): Boolean =
        state.liveSuppressEnabled && state.savedRegion != null && regionFitsCurrentImage

    fun snapshot(): ExperimentalSimilarSuppressState = state

    @Synchronized
    private fun persist(next: ExperimentalSimilarSuppressState) {
        state = next
        settings?.save(next)
    }
}
