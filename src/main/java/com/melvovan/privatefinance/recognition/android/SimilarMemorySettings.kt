/*
 * Stores the similar-screenshot shadow switch and negative memories in `SecureSettings` as
 * versioned JSON. Any stored value that cannot be read falls back to the empty default. Every save
 * first normalizes the memories by expiry, de-duplication and a count cap.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.SimilarFeatures
import com.melvovan.privatefinance.recognition.core.SimilarMemory
import com.melvovan.privatefinance.security.SecureSettings

/** Similar-screenshot negative memories and the shadow-mode switch. */
data class SimilarMemoryState(
    val shadowEnabled: Boolean = false,
    val memories: List<SimilarMemory> = emptyList(),
)

/** Persists the similar memories as SimilarStateDto JSON in SecureSettings. */
class SimilarMemorySettings(private val settings: SecureSettings) {
    fun load(): SimilarMemoryState {
        // Nothing stored yields shadow mode off and no memories.
        val raw = settings.get(KEY) ?: return SimilarMemoryState()
        // Undecodable JSON, or a version other than 1, also gives the default state rather than an
        // error.
        val dto = runCatching { learningJson.decodeFromString(SimilarStateDto.serializer(), raw) }.getOrNull()
            ?.takeIf { it.version == 1 } ?: return SimilarMemoryState()
        return dto.toState()
    }

    /**
     * `now` decides which memories have expired, so the same state can save differently at
     * different times.
     */
    fun save(state: SimilarMemoryState, now: Long) {
        settings.put(KEY, learningJson.encodeToString(SimilarStateDto.serializer(), normalize(state, now).toDto()))
    }

    companion object {
        const val KEY = "recognition_similar_shadow_state_v1"

        /** Drops memories whose exact origin expired and repeated features (the first wins), keeping at most MAX_MEMORIES. */
        fun normalize(state: SimilarMemoryState, now: Long): SimilarMemoryState = state.copy(
            memories = state.memories.filter { it.exactOrigin.expiresAt > now }
                .distinctBy { Triple(it.features.protectedFingerprint, it.features.cosmeticHash, it.features.reviewVersion) }
                .take(LearningManagement.MAX_MEMORIES),
        )
    }
}

/**
 * Flattens each memory's features into the row beside its converted origin.
 */
internal fun SimilarMemoryState.toDto() = SimilarStateDto(
    shadowEnabled = shadowEnabled,
    memories = memories.map {
        SimilarRowDto(it.exactOrigin.toDto(), it.features.cosmeticHash, it.features.protectedFingerprint, it.features.reviewVersion)
    },
)

internal fun SimilarStateDto.toState() = SimilarMemoryState(
    shadowEnabled = shadowEnabled,
    memories = memories.mapNotNull { row ->
        runCatching {
            SimilarMemory(row.origin.toMemory(), SimilarFeatures(row.protectedFingerprint, row.cosmeticHash, row.reviewVersion))
        }.getOrNull()
    },
)
