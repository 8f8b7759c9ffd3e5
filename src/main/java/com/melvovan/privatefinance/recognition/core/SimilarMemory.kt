package com.melvovan.privatefinance.recognition.core

/**
 * Features of a normalized screenshot: a keyed fingerprint of the protected (data-bearing) part,
 * which must match exactly, and a 64-bit perceptual hash of the cosmetic part, compared by
 * Hamming distance. reviewVersion names the reviewed cosmetic region they were cut with.
 */
data class SimilarFeatures(
    val protectedFingerprint: String,
    val cosmeticHash: Long,
    val reviewVersion: String = "",
)

/** A similar-image negative memory, grown from an exact one. */
data class SimilarMemory(val exactOrigin: ExactMemory, val features: SimilarFeatures)

data class SimilarMemoryPolicy(
    val shadowEnabled: Boolean,
    val liveSuppressAllowed: Boolean,
    val reviewVersion: String?,
)

/** The review of one screenshot against similar memories; decisionCode is the user-facing reason. */
data class SimilarMemoryReview(
    val candidate: SimilarMemory? = null,
    val decisionCode: String,
    val shouldSuppress: Boolean = false,
    val hammingDistance: Int? = null,
) {
    val reason: String get() = decisionCode
}

/** The shipped list of reviewed cosmetic regions; one version for now. */
enum class ReviewedCosmeticRegionManifest(val reviewVersion: String) {
    V1("cosmetic-region/1"),
}

object SimilarMemoryManagement {
    const val MAX_HAMMING_DISTANCE = 6

    /**
     * Finds the nearest enabled, unexpired memory with the same protected fingerprint and region
     * version. It suppresses the screenshot only when live suppression is allowed for a reviewed
     * region and nothing local points to a transaction; otherwise the match is shadow-only.
     */
    fun review(
        memories: List<SimilarMemory>,
        input: RecognitionInput,
        features: SimilarFeatures?,
        nowEpochMillis: Long,
        structuredFinancial: Boolean,
        localFieldsAccepted: Boolean,
        modelDraftAccepted: Boolean,
        policy: SimilarMemoryPolicy,
    ): SimilarMemoryReview {
        if (!policy.shadowEnabled) return SimilarMemoryReview(decisionCode = "相似记忆未开启")
        if (features == null) return SimilarMemoryReview(decisionCode = "无法生成相似特征")
        val nearest = memories.asSequence()
            .filter { memory ->
                memory.exactOrigin.enabled && memory.exactOrigin.expiresAt > nowEpochMillis &&
                    memory.exactOrigin.source == input.source &&
                    memory.features.protectedFingerprint == features.protectedFingerprint &&
                    memory.features.reviewVersion == features.reviewVersion
            }
            .map { it to java.lang.Long.bitCount(it.features.cosmeticHash xor features.cosmeticHash) }
            .filter { it.second <= MAX_HAMMING_DISTANCE }
            .minByOrNull { it.second }
            ?: return SimilarMemoryReview(decisionCode = "没有相似的非交易记忆")
        val (memory, distance) = nearest
        val decision = when {
            structuredFinancial || localFieldsAccepted -> "本地已识别出交易字段，不按相似记忆抑制"
            modelDraftAccepted -> "存在金额冲突，不按相似记忆抑制"
            !policy.liveSuppressAllowed || policy.reviewVersion == null || policy.reviewVersion != features.reviewVersion ->
                "相似记忆仅影子观察"
            else -> null
        }
        return SimilarMemoryReview(memory, decision ?: "与已确认的非交易截图相似", decision == null, distance)
    }

    /** A similar memory for a confirmed non-financial result; null for any other verdict. */
    fun remember(negative: ExactMemory, features: SimilarFeatures, result: RecognitionResult, now: Long): SimilarMemory? =
        if (result.verdict == RecognitionVerdict.NonFinancial && negative.expiresAt > now) SimilarMemory(negative, features) else null
}
