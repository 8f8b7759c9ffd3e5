package com.melvovan.privatefinance

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.melvovan.privatefinance.recognition.android.ExactImageFingerprintPreprocessor
import com.melvovan.privatefinance.recognition.android.ExactImagePixels
import com.melvovan.privatefinance.recognition.android.RecognitionLearningState
import com.melvovan.privatefinance.recognition.android.ReviewedCosmeticRegion
import com.melvovan.privatefinance.recognition.android.SimilarImageShadow
import com.melvovan.privatefinance.recognition.android.SimilarLiveSuppressProvider
import com.melvovan.privatefinance.recognition.android.SimilarMemoryState
import com.melvovan.privatefinance.recognition.core.ExactMemoryModality
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionRouter
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionTrace
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.ReviewedCosmeticRegionManifest
import com.melvovan.privatefinance.recognition.core.SimilarMemoryManagement
import com.melvovan.privatefinance.recognition.core.SimilarMemoryPolicy
import com.melvovan.privatefinance.recognition.core.SimilarMemoryReview
import com.melvovan.privatefinance.recognition.core.TextEvidence
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainViewModel(
    application: Application,
    private val exactImageFingerprintPreprocessor: ExactImageFingerprintPreprocessor,
) : AndroidViewModel(application) {
    private val recognitionLearning: MutableState<RecognitionLearningState> = mutableStateOf(repository.learningState())
    private val similarLearning: MutableState<SimilarMemoryState> = mutableStateOf(repository.similarMemoryState())
    private val lastNormalizedImageSize: MutableState<Pair<Int, Int>?> = mutableStateOf(null)

    // Learned rules, then exact and similar negative memories, may settle the trace before the remote call.
    suspend fun applyLearningBeforeRemote(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
        bypassExactMemory: Boolean,
        bypassSimilarMemory: Boolean,
    ): LearningPrefetch {
        val now = System.currentTimeMillis()
        // This snapshot is read once, so hit-count updates made below do not change what the later
        // checks in this call see.
        val currentLearning = recognitionLearning.value
        // A matched rule wins over both memories. Only the rule with the matching id has its
        // hitCount raised, and its result replaces the local one.
        LearningManagement.matchEnabled(currentLearning.rules, input, localTrace.ocr.text, now)?.let { rule ->
            updateLearningState { state ->
                state.copy(rules = state.rules.map { if (it.id == rule.first.id) it.copy(hitCount = it.hitCount + 1) else it })
            }
            val result = rule.second
            // The route is recomputed for the replaced result so that it matches the new verdict.
            val trace = localTrace.copy(result = result, route = RecognitionRouter.decide(input, result, RecognitionPolicy(true)))
            return LearningPrefetch(trace)
        }
        // Fingerprinting is skipped entirely when the exact lookup is bypassed, disabled or has no
        // memories to compare against.
        if (!bypassExactMemory && currentLearning.negativeMemoryEnabled && currentLearning.memories.isNotEmpty()) {
            // Unlike the similar path, a null imageRef or a failing prepare is not caught here and
            // propagates to the caller.
            val fingerprint = exactImageFingerprintPreprocessor.prepare(requireNotNull(input.imageRef))
            val memory = LearningManagement.findExactMemory(
                currentLearning.memories, learningSecret, input, ExactMemoryModality.NormalizedImage, fingerprint, now,
                localFinancialBoundary = false,
                currentFinancial = localTrace.result.verdict == RecognitionVerdict.Financial && localTrace.result.fields.amount != null,
            )
            if (memory != null) {
                updateLearningState { state ->
                    state.copy(memories = state.memories.map { if (it.id == memory.id) it.copy(hitCount = it.hitCount + 1) else it })
                }
                val result = RecognitionResult(
                    verdict = RecognitionVerdict.NonFinancial,
                    evidence = listOf(TextEvidence("精确图像指纹", 0, 0, "scene")),
                    stage = RecognitionStage.Rules, ruleVersion = "exact-negative-memory/1",
                )
                val trace = localTrace.copy(result = result, route = RecognitionRouter.decide(input, result, RecognitionPolicy(true)))
                return LearningPrefetch(trace, negativeMemoryId = memory.id)
            }
        }

        if (bypassSimilarMemory || !similarLearning.value.shadowEnabled) return LearningPrefetch(localTrace)
        val review = reviewSimilarMemory(input, localTrace.ocr.text, localTrace.result, now)
        if (review.shouldSuppress) {
            val result = RecognitionResult(
                verdict = RecognitionVerdict.NonFinancial,
                evidence = listOf(TextEvidence("相似图像记忆", 0, 0, "scene")),
                stage = RecognitionStage.Rules,
                ruleVersion = "similar-negative-memory/1",
            )
            val trace = localTrace.copy(result = result, route = RecognitionRouter.decide(input, result, RecognitionPolicy(true)))
            // The id can be null even when suppressing, if the candidate or its exactOrigin is
            // absent.
            return LearningPrefetch(trace, similarMemoryId = review.candidate?.exactOrigin?.id)
        }
        return LearningPrefetch(localTrace)
    }

    private suspend fun reviewSimilarMemory(
        input: RecognitionInput,
        ocrText: String,
        result: RecognitionResult,
        now: Long,
    ): SimilarMemoryReview {
        // Similar review matches on the OCR text rather than the input's own text.
        val shadowInput = input.copy(text = ocrText)
        val normalizedImage = try {
            exactImageFingerprintPreprocessor.prepare(requireNotNull(input.imageRef))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return SimilarMemoryReview(candidate = null, decisionCode = "无法生成稳定图像指纹")
        }
        // This is only reached after a successful prepare, so a failed fingerprint leaves the
        // previous size in place.
        rememberNormalizedSize(normalizedImage)
        val cosmeticRegion = similarRegion()
        // Feature extraction runs on the Default dispatcher to keep this CPU work off the caller's
        // thread.
        val features = withContext(Dispatchers.Default) {
            SimilarImageShadow.features(
                localInput = shadowInput,
                normalizedImage = normalizedImage,
                region = cosmeticRegion,
            )
        }
        return SimilarMemoryManagement.review(
            memories = similarLearning.value.memories,
            input = shadowInput,
            current = features,
            now = now,
            currentLocalFinancial = result.stage == RecognitionStage.Rules &&
                result.verdict == RecognitionVerdict.Financial,
            // True unless the result is a non-financial verdict with empty fields and no financial evidence.
            currentNonFinancial = result.verdict == RecognitionVerdict.Financial ||
                result.fields != RecognitionFields() ||
                result.evidence.any { it.field in setOf("amount", "currency", "direction", "transactionSucceeded", "counterparty") },
            hasNumericConflict = result.conflicts.isNotEmpty(),
            policy = similarPolicy(normalizedImage = normalizedImage, region = cosmeticRegion),
        )
    }

    /**
     * The provider's region takes precedence over the accepted one. The result is null when
     * neither has a region.
     */
    private fun similarRegion(): ReviewedCosmeticRegion? =
        SimilarLiveSuppressProvider.regionForFeatures() ?: SimilarImageShadow.acceptedRegion()

    private fun similarPolicy(
        normalizedImage: ByteArray,
        region: ReviewedCosmeticRegion?,
    ): SimilarMemoryPolicy = SimilarMemoryPolicy(
        shadowEnabled = similarLearning.value.shadowEnabled,
        liveSuppressAllowed = SimilarLiveSuppressProvider.liveSuppressAllowed(
            reviewedCosmeticRegion = region != null &&
                SimilarImageShadow.regionFits(normalizedImage = normalizedImage, region = region),
        ),
        reviewVersion = region?.reviewVersion ?: ReviewedCosmeticRegionManifest.entries.singleOrNull()?.reviewVersion,
    )

    private fun rememberNormalizedSize(normalizedImage: ByteArray) {
        lastNormalizedImageSize.value = ExactImagePixels.size(normalizedImage)
    }
}
