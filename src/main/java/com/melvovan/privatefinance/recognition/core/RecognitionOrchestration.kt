package com.melvovan.privatefinance.recognition.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** De-duplication and supersession key: one (eventId, algorithmFamily) runs each revision at most once. */
data class RecognitionTaskKey(val eventId: String, val revision: Long, val algorithmFamily: String)

enum class RecognitionTaskKind { Extract, Observe, Classify }

enum class RecognitionQueuePriority { Foreground, Background }

enum class RecognitionQueueRefusal { Duplicate, Superseded, BacklogFull, Stopped }

sealed class RecognitionQueueOutcome<out T> {
    data class Refused(val reason: RecognitionQueueRefusal) : RecognitionQueueOutcome<Nothing>()
    data class Executed<out T>(val value: T) : RecognitionQueueOutcome<T>()
}

enum class RecognitionExecutorLocation { Device, Remote }

enum class RecognitionExecutorModality { Text, Image }

/** What to recognise; [candidates] are already known (e.g. a rules seed), [classification] the candidate ids to classify. */
data class RecognitionOrchestrationTask(
    val eventId: String,
    val input: RecognitionInput,
    val requestedFields: Set<RecognitionRequestedField>,
    val candidates: List<RecognitionCandidate> = emptyList(),
    val taskKind: RecognitionTaskKind,
    val classification: Set<String> = emptySet(),
)

/**
 * Gates for one task: [localResident] lets device executors run, [sourceRemoteEligible] and
 * [send] (asked before every remote call) let remote ones run, and [currentEpoch] tells whether
 * the task still matters. Categories outside [categoryVocabulary] are never accepted.
 */
data class RecognitionOrchestrationPolicy(
    val sourceRemoteEligible: Boolean,
    val localResident: Boolean,
    val send: () -> Boolean,
    val currentEpoch: () -> Boolean,
    val categoryVocabulary: Set<String> = emptySet(),
    val accountIds: Set<String> = emptySet(),
)

/** One executor's turn in an orchestration; location and modality are null for the rules step. */
data class StageAttempt(
    val executorId: String,
    val location: RecognitionExecutorLocation? = null,
    val modality: RecognitionExecutorModality? = null,
    val reason: String? = null,
)

data class RecognitionOrchestrationResult(
    val candidates: List<RecognitionCandidate>,
    val attempts: List<StageAttempt>,
    val reason: String,
)

/** What one executor returned: its candidates, the modality it read and a short reason. */
data class RecognitionExecution(
    val candidates: List<RecognitionCandidate>,
    val modality: RecognitionExecutorModality?,
    val reason: String,
)

/** A recognition stage that RecognitionService escalates to (on-device model, remote server). */
interface RecognitionExecutor {
    val executorId: String
    val location: RecognitionExecutorLocation

    suspend fun execute(task: RecognitionOrchestrationTask, policy: RecognitionOrchestrationPolicy): RecognitionExecution
}

/** Runs the on-device vision model on extract and observe tasks. */
class LocalModelRecognitionExecutor(
    private val runtime: () -> LocalModelRuntime,
    private val timeoutMillis: Long = 90_000L,
) : RecognitionExecutor {
    override val executorId = "local-model"
    override val location = RecognitionExecutorLocation.Device

    override suspend fun execute(task: RecognitionOrchestrationTask, policy: RecognitionOrchestrationPolicy): RecognitionExecution {
        val model = runtime()
        if (task.taskKind == RecognitionTaskKind.Classify) return RecognitionExecution(emptyList(), null, "端侧模型不做分类")
        if (!model.isAvailable) return RecognitionExecution(emptyList(), null, "端侧模型不可用")
        val modality = if (task.input.imageRef != null) RecognitionExecutorModality.Image else RecognitionExecutorModality.Text
        val provided = task.candidates.flatMap { it.providedFields }.toSet()
        val missing = (task.requestedFields - provided).map { it.name }
        val cancellation = LocalModelCancellation(timeoutMillis)
        val result = try {
            // The runtime blocks, so it runs off the submitting (possibly main) thread.
            withContext(Dispatchers.Default) { model.reviewTransaction(task.input, missing, cancellation) {} }
        } catch (cancelled: java.util.concurrent.CancellationException) {
            model.cancel(cancellation)
            throw cancelled
        }
        // An amount the visible text does not contain is refused rather than offered.
        if (!VisionModelCandidateVerifier.verify(task.input, result)) {
            return RecognitionExecution(emptyList(), modality, "端侧结果未通过候选校验")
        }
        return RecognitionExecution(
            listOf(RecognitionCandidate("$executorId-primary", result, providedFieldsOf(result.fields))),
            modality,
            "端侧模型给出 ${result.verdict}",
        )
    }
}

internal fun providedFieldsOf(fields: RecognitionFields): Set<RecognitionRequestedField> = buildSet {
    if (fields.amount != null) add(RecognitionRequestedField.Amount)
    if (fields.currency != null) add(RecognitionRequestedField.Currency)
    if (fields.direction != TransactionDirection.Unknown) add(RecognitionRequestedField.Direction)
    if (fields.counterparty != null) add(RecognitionRequestedField.Counterparty)
    if (fields.transactionSucceeded != null) add(RecognitionRequestedField.TransactionSucceeded)
}
