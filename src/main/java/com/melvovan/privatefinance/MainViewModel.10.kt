package com.melvovan.privatefinance

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.melvovan.privatefinance.recognition.android.ExactImageFingerprintPreprocessor
import com.melvovan.privatefinance.recognition.android.LocalModelProvider
import com.melvovan.privatefinance.recognition.android.RecognitionLearningState
import com.melvovan.privatefinance.recognition.android.SimilarMemoryState
import com.melvovan.privatefinance.recognition.core.ExactMemoryModality
import com.melvovan.privatefinance.recognition.core.LearnedRuleLifecycle
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.LocalModelCancellation
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.SimilarMemoryManagement
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private var recognitionRevision = 0L
    private var recognitionReplayJob: Job? = null
    private var activeLocalModelCancellation: LocalModelCancellation? = null
    private var captureReviewFingerprint: String? = null
    private var lastReplayImageRef: String? = null
    private val recognitionReplay: MutableState<RecognitionReplayUi> = mutableStateOf(RecognitionReplayUi())
    private val exactImageFingerprintPreprocessor = ExactImageFingerprintPreprocessor(application)
    private val recognitionLearning: MutableState<RecognitionLearningState> =
        mutableStateOf(RecognitionLearningState())
    private val similarLearning: MutableState<SimilarMemoryState> = mutableStateOf(SimilarMemoryState())
    private val captureImage: MutableState<String?> = mutableStateOf(null)

    internal fun clearRecognitionReplay() {
        // Read before the state is reset, because the assignment below replaces the flag with its
        // default.
        val discardReplayImage = recognitionReplay.value.onDeviceExperiment
        captureReviewFingerprint = null
        // The revision is bumped before cancelling, so it no longer equals any value captured by a
        // replay that was already running.
        recognitionRevision++
        cancelActiveLocalVision()
        recognitionReplayJob?.cancel()
        recognitionReplayJob = null
        recognitionReplay.value = RecognitionReplayUi()
        // The captured image is dropped only for on-device experiment replays.
        if (discardReplayImage) {
            captureImage.value = null
            lastReplayImageRef = null
        }
    }

    private fun cancelActiveLocalVision() {
        activeLocalModelCancellation?.let(LocalModelProvider.runtime::cancel)
    }

    /**
     * Applies what a finished replay teaches: similar-memory shadow review, learned rules and
     * exact/similar negative memories. Skips learning when no stable image fingerprint can be made.
     */
    private suspend fun recordLearningOutcome(
        replay: RecognitionReplayUi,
    ): RecognitionReplayUi {
        // Without an input or a final result nothing is learned, and the replay is returned
        // unchanged.
        val input = replay.input ?: return replay
        val result = replay.finalResult ?: return replay
        // One timestamp is shared by the review, the rules and the memories, so they all agree on
        // the time.
        val now = System.currentTimeMillis()
        val normalizedImage = try {
            // A null imageRef makes requireNotNull throw IllegalArgumentException, which lands in
            // the generic catch, so a missing image also skips learning.
            exactImageFingerprintPreprocessor.prepare(requireNotNull(input.imageRef))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            return replay.copy(
                remoteMessages = replay.remoteMessages + "学习已跳过：无法生成稳定图像指纹",
            )
        }
        val sampleFingerprint = LearningManagement.exactFingerprint(
            secret = learningSecret,
            input = input,
            modality = ExactMemoryModality.NormalizedImage,
            value = normalizedImage,
        )
        rememberNormalizedSize(normalizedImage)
        // The shadow review sees the replay's recognized text, not the text carried on the input.
        val shadowInput = input.copy(recognizedText = replay.recognizedText)
        val similarRegion = similarRegion()
        // Feature extraction runs on the Default dispatcher, away from the caller's thread.
        val similarFeatures = withContext(Dispatchers.Default) {
            shadowFeatures(shadowInput, normalizedImage, similarRegion)
        }
        // Holds only when the rules stage itself decided financial. The local gate below also
        // accepts any non-default field or evidence on one of the listed fields.
        val structuredGate = result.stage == RecognitionStage.Rules &&
            result.verdict == RecognitionVerdict.Financial
        val localGate = result.verdict == RecognitionVerdict.Financial ||
            result.fields != RecognitionFields() ||
            result.evidence.any { evidence ->
                evidence.field in setOf(
                    "amount",
                    "currency",
                    "direction",
                    "transactionSucceeded",
                    "counterparty",
                )
            }
        val review = SimilarMemoryManagement.review(
            memories = similarLearning.value.memories,
            input = shadowInput,
            features = similarFeatures,
            nowEpochMillis = now,
            structuredFinancial = structuredGate,
            localFieldsAccepted = localGate,
            modelDraftAccepted = result.conflicts.isNotEmpty(),
            policy = similarPolicy(normalizedImage, similarRegion),
        )
        // Counts a hit on every similar memory whose exact origin is the matched candidate.
        review.candidate?.exactOrigin?.id?.let { id ->
            updateSimilarState { state ->
                state.copy(
                    memories = state.memories.map { memory ->
                        if (memory.exactOrigin.id == id) {
                            memory.copy(
                                exactOrigin = memory.exactOrigin.copy(
                                    hitCount = memory.exactOrigin.hitCount + 1,
                                ),
                            )
                        } else {
                            memory
                        }
                    },
                )
            }
        }

        if (recognitionLearning.value.learningEnabled) {
            LearningManagement.proposeRule(
                id = UUID.randomUUID().toString(),
                input = input,
                recognizedText = replay.recognizedText,
                result = result,
                nowEpochMillis = now,
                sampleFingerprint = sampleFingerprint,
            )?.let { proposal ->
                updateLearningState { state ->
                    val duplicateActive = state.rules.any {
                        // Revoked rules do not count as duplicates, so a proposal matching only a
                        // revoked rule is added again.
                        it.definition == proposal.definition &&
                            it.lifecycle != LearnedRuleLifecycle.Revoked
                    }
                    if (duplicateActive) {
                        state
                    } else {
                        state.copy(
                            rules = LearningManagement.normalizeRules(
                                listOf(proposal) + state.rules,
                                now,
                            ),
                        )
                    }
                }
            }
        }
        // No negative memory is written when this replay already matched an exact memory, so the
        // same image is not recorded twice.
        if (
            replay.exactMemoryHit == null &&
            recognitionLearning.value.negativeMemoryEnabled &&
            result.verdict == RecognitionVerdict.NonFinancial
        ) {
            val negative = LearningManagement.rememberExactNonFinancial(
                id = UUID.randomUUID().toString(),
                secret = learningSecret,
                input = input,
                modality = ExactMemoryModality.NormalizedImage,
                value = normalizedImage,
                result = result,
                nowEpochMillis = now,
            )
            if (negative != null) {
                if (similarLearning.value.shadowEnabled && similarFeatures != null) {
                    SimilarMemoryManagement.remember(negative, similarFeatures, result, now)?.let { memory ->
                        updateSimilarState { state ->
                            state.copy(
                                memories = listOf(memory) + state.memories.filterNot {
                                    // Entries with the same protected fingerprint and cosmetic
                                    // hash are replaced, and the newest memory is put first.
                                    it.features.protectedFingerprint ==
                                        memory.features.protectedFingerprint &&
                                        it.features.cosmeticHash == memory.features.cosmeticHash
                                },
                            )
                        }
                    }
                }
                // An entry with the same fingerprint, source, source id and source version is
                // replaced. The new one goes first before pruning.
                updateLearningState { state ->
                    state.copy(
                        memories = LearningManagement.pruneMemories(
                            listOf(negative) + state.memories.filterNot { item ->
                                item.fingerprint == negative.fingerprint &&
                                    item.source == negative.source &&
                                    item.sourceId == negative.sourceId &&
                                    item.sourceVersion == negative.sourceVersion
                            },
                            now,
                        ),
                    )
                }
            }
        }
        // exactMemoryHit is overwritten with the review candidate's id, so it becomes null when
        // the review found no candidate.
        return replay.copy(
            sampleFingerprint = sampleFingerprint,
            reason = review.reason,
            exactMemoryHit = review.candidate?.exactOrigin?.id,
            shouldSuppress = review.shouldSuppress,
            hammingDistance = review.hammingDistance,
        )
    }

}
