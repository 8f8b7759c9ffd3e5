/*
 * Persists the live-suppress flag and an optional saved region as one versioned JSON string under
 * one key, via injected get/put functions or SecureSettings. Load returns a default state when the
 * key is absent, decoding fails, or the version is not 1.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.security.SecureSettings
import kotlinx.serialization.json.Json

internal class ExperimentalSimilarSuppressSettings internal constructor(
    private val getValue: (String) -> String?,
    private val putValue: (String, String) -> Unit,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        // encodeDefaults makes the default version = 1 appear in saved JSON, which load then
        // checks.
        encodeDefaults = true
    }

    constructor(settings: SecureSettings) : this(settings::get, settings::put)

    fun load(): ExperimentalSimilarSuppressState {
        val raw = getValue(KEY) ?: return ExperimentalSimilarSuppressState()
        val dto = runCatching { json.decodeFromString(ExperimentalSimilarSuppressDto.serializer(), raw) }.getOrNull()
            ?: return ExperimentalSimilarSuppressState()
        if (dto.version != 1) return ExperimentalSimilarSuppressState()
        // The region is restored only when left, top and pageAnchor are all present; a missing
        // one, or an exception while building the region, gives a null region but keeps the flag.
        val region = runCatching {
            val left = dto.left ?: return@runCatching null
            val top = dto.top ?: return@runCatching null
            val pageAnchor = dto.pageAnchor ?: return@runCatching null
            HandTestCosmeticRegion(left = left, top = top, pageAnchor = pageAnchor)
        }.getOrNull()
        return ExperimentalSimilarSuppressState(dto.liveSuppressEnabled, region)
    }

    fun save(state: ExperimentalSimilarSuppressState) {
        val region = state.savedRegion
        val dto = ExperimentalSimilarSuppressDto(
            liveSuppressEnabled = state.liveSuppressEnabled,
            left = region?.left,
            top = region?.top,
            pageAnchor = region?.pageAnchor,
        )
        putValue(KEY, json.encodeToString(ExperimentalSimilarSuppressDto.serializer(), dto))
    }

    companion object {
        const val KEY = "recognition_similar_live_suppress_v1"
    }
}
