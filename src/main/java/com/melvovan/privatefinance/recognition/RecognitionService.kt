/*
 * Runs recognition tasks through a shared queue in which each submit call both enqueues its own
 * task and, while waiting, takes the turn mutex to run whichever waiting task is most urgent.
 * Admission, replacement and the per-slot revision records all change only under one lock, and
 * each task's outcome is a deferred that the runner, stop or a newer revision completes. A run
 * first checks the caller's candidates, then tries executors one by one until the requested fields
 * are covered, the epoch expires or the executors run out.
 */
package com.melvovan.privatefinance.recognition

import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionExecutor
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorLocation
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationResult
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionQueueOutcome
import com.melvovan.privatefinance.recognition.core.RecognitionQueuePriority
import com.melvovan.privatefinance.recognition.core.RecognitionQueueRefusal
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKey
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind
import com.melvovan.privatefinance.recognition.core.StageAttempt
import com.melvovan.privatefinance.recognition.core.providedFieldsOf
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The recognition queue: runs one task at a time, foreground before background, refuses repeats
 * of a key and older revisions, and escalates each task from the given candidates (rules) through
 * the registered device executors to the remote ones while the policy allows.
 */
class RecognitionService(private val backlogLimit: Int = 16) {
    private class Pending(
        val key: RecognitionTaskKey,
        val priority: RecognitionQueuePriority,
        val sequence: Long,
        val task: RecognitionOrchestrationTask,
        val policy: RecognitionOrchestrationPolicy,
    ) {
        /**
         * Completed once: with the result, with an error, or with a refusal from stop or a newer
         * revision.
         */
        val outcome = CompletableDeferred<RecognitionQueueOutcome<RecognitionOrchestrationResult>>()
    }

    private val executors = CopyOnWriteArrayList<RecognitionExecutor>()
    private val lock = Any()
    private val pending = mutableListOf<Pending>()
    private val running = mutableSetOf<RecognitionTaskKey>()
    /**
     * Highest revision that finished per (eventId, algorithmFamily) slot; a submit at or below it
     * is a Duplicate.
     */
    private val executed = HashMap<Pair<String, String>, Long>()
    /**
     * Highest revision admitted per slot, recorded at admission, so it stays even if that task is
     * later cancelled or replaced.
     */
    private val newest = HashMap<Pair<String, String>, Long>()
    private val turn = Mutex()
    /**
     * Tie-breaker within one priority, so equal priorities run in arrival order.
     */
    private var sequence = 0L
    /**
     * Volatile so isReady can read it without taking the lock.
     */
    @Volatile private var stopped = false

    fun register(executor: RecognitionExecutor) {
        executors += executor
    }

    fun isReady(): Boolean = !stopped && executors.isNotEmpty()

    /** Refuses every waiting task and all later submissions. */
    fun stop() {
        val dropped = synchronized(lock) {
            stopped = true
            pending.toList().also { pending.clear() }
        }
        // Completed outside the lock, so code resumed by these outcomes never runs while the lock
        // is held.
        dropped.forEach { it.outcome.complete(RecognitionQueueOutcome.Refused(RecognitionQueueRefusal.Stopped)) }
    }

    suspend fun submit(
        key: RecognitionTaskKey,
        priority: RecognitionQueuePriority,
        task: RecognitionOrchestrationTask,
        policy: RecognitionOrchestrationPolicy,
    ): RecognitionQueueOutcome<RecognitionOrchestrationResult> {
        val slot = key.eventId to key.algorithmFamily
        val entry = synchronized(lock) {
            // Checks run in this order; for example, with executed revision 3 a submit of revision
            // 3 is Duplicate, and with newest revision 5 a submit of revision 4 is Superseded.
            val refusal = when {
                stopped -> RecognitionQueueRefusal.Stopped
                (executed[slot] ?: Long.MIN_VALUE) >= key.revision || key in running || pending.any { it.key == key } ->
                    RecognitionQueueRefusal.Duplicate
                (newest[slot] ?: Long.MIN_VALUE) > key.revision -> RecognitionQueueRefusal.Superseded
                // A task that supersedes a waiting revision takes its place rather than a new one.
                pending.count { it.key.eventId != key.eventId || it.key.algorithmFamily != key.algorithmFamily } >= backlogLimit ->
                    RecognitionQueueRefusal.BacklogFull
                else -> null
            }
            // An inline return from inside synchronized, so a refused task is never queued.
            if (refusal != null) return RecognitionQueueOutcome.Refused(refusal)
            // A newer revision replaces any older one of the same event that is still waiting.
            pending.filter { it.key.eventId == key.eventId && it.key.algorithmFamily == key.algorithmFamily }.forEach {
                pending.remove(it)
                it.outcome.complete(RecognitionQueueOutcome.Refused(RecognitionQueueRefusal.Superseded))
            }
            newest[slot] = key.revision
            Pending(key, priority, sequence++, task, policy).also { pending += it }
        }
        try {
            // Whoever holds the turn runs the most urgent waiting task, which need not be its own.
            while (!entry.outcome.isCompleted) {
                // Each pass runs one task, possibly another caller's; the loop ends once this
                // entry's outcome is complete.
                turn.withLock { runNext() }
            }
        } catch (cancelled: CancellationException) {
            // Only a task still waiting is removed; its outcome is left incomplete.
            synchronized(lock) { pending.remove(entry) }
            throw cancelled
        }
        // Returns at once, or rethrows the error the runner stored.
        return entry.outcome.await()
    }

    private suspend fun runNext() {
        val next = synchronized(lock) {
            // Lowest priority ordinal first, then lowest sequence: ordinal 0 with sequence 7 runs
            // before ordinal 1 with sequence 2.
            pending.minWithOrNull(compareBy<Pending>({ it.priority.ordinal }, { it.sequence }))
                ?.also { pending.remove(it); running += it.key }
        } ?: return
        try {
            val result = orchestrate(next.task, next.policy)
            synchronized(lock) {
                val slot = next.key.eventId to next.key.algorithmFamily
                // maxOf keeps the record from moving back to a lower revision.
                executed[slot] = maxOf(executed[slot] ?: Long.MIN_VALUE, next.key.revision)
            }
            next.outcome.complete(RecognitionQueueOutcome.Executed(result))
        } catch (cancelled: CancellationException) {
            // Only the runner was cancelled: the task waits again for its own submitter.
            synchronized(lock) { pending += next }
            // Re-added with its old sequence, so it keeps its place in the order.
            throw cancelled
        } catch (error: Throwable) {
            // Any other failure reaches the submitter through await.
            next.outcome.completeExceptionally(error)
        } finally {
            // Runs on every path, so the key no longer counts as a Duplicate once the task ends.
            synchronized(lock) { running -= next.key }
        }
    }

    private suspend fun orchestrate(
        task: RecognitionOrchestrationTask,
        policy: RecognitionOrchestrationPolicy,
    ): RecognitionOrchestrationResult {
        val attempts = mutableListOf(StageAttempt("rules", reason = "已有 ${task.candidates.size} 个候选"))
        var candidates = accepted(task.candidates, policy)
        // Executors are skipped entirely when the given candidates already cover the task.
        if (satisfied(task, candidates)) return RecognitionOrchestrationResult(candidates, attempts, "规则已给出所需字段")
        // Device executors come before remote ones; registration order holds within each.
        for (executor in executors.sortedBy { it.location.ordinal }) {
            // Checked before every executor, so an expired task returns no candidates and keeps
            // the attempts made so far.
            if (!policy.currentEpoch()) return RecognitionOrchestrationResult(emptyList(), attempts, "任务已过期")
            val gate = when (executor.location) {
                // takeUnless gives null, meaning no gate, when local execution is allowed.
                RecognitionExecutorLocation.Device -> "本地执行未获许可".takeUnless { policy.localResident }
                RecognitionExecutorLocation.Remote -> when {
                    !policy.sourceRemoteEligible -> "该来源不允许远端识别"
                    // send() is consulted only for an eligible source, once per remote executor
                    // reached.
                    !policy.send() -> "远端发送未获许可"
                    else -> null
                }
            }
            if (gate != null) {
                attempts += StageAttempt(executor.executorId, executor.location, null, gate)
                continue
            }
            // A failing executor is logged as an attempt and the next one is tried.
            val execution = try {
                executor.execute(task, policy)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                attempts += StageAttempt(executor.executorId, executor.location, null, "失败：${error.message ?: error.javaClass.simpleName}")
                continue
            }
            attempts += StageAttempt(executor.executorId, executor.location, execution.modality, execution.reason)
            val fresh = accepted(execution.candidates, policy)
            // A fresh candidate replaces an old one with the same id: old [a, b] and fresh [b', c]
            // give [a, b', c].
            candidates = candidates.filterNot { old -> fresh.any { it.id == old.id } } + fresh
            if (satisfied(task, candidates)) {
                return RecognitionOrchestrationResult(candidates, attempts, "${executor.executorId} 补全了所需字段")
            }
        }
        // The epoch is checked again after the last executor, so late results are not returned.
        if (!policy.currentEpoch()) return RecognitionOrchestrationResult(emptyList(), attempts, "任务已过期")
        return RecognitionOrchestrationResult(
            candidates,
            attempts,
            if (candidates.isEmpty()) "没有候选" else "候选仍缺少所需字段",
        )
    }

    /** Drops a classified category that is not in the task's vocabulary. */
    private fun accepted(candidates: List<RecognitionCandidate>, policy: RecognitionOrchestrationPolicy) =
        candidates.map { candidate ->
            val category = candidate.extras?.categoryId
            // Keeps the candidate but drops all of its extras, not just the category.
            if (category == null || category in policy.categoryVocabulary) candidate else candidate.copy(extras = null)
        }

    private fun satisfied(task: RecognitionOrchestrationTask, candidates: List<RecognitionCandidate>): Boolean {
        if (task.taskKind == RecognitionTaskKind.Classify) {
            // Every listed id needs a candidate with a category; an empty list is never satisfied.
            return task.classification.isNotEmpty() && task.classification.all { id ->
                candidates.any { it.id == id && it.extras?.categoryId != null }
            }
        }
        // Category is not required here; a single candidate must cover every other field by
        // itself, counting both its declared fields and those found in its result.
        val needed = task.requestedFields - RecognitionRequestedField.Category
        return candidates.any { candidate ->
            (candidate.providedFields + providedFieldsOf(candidate.result.fields))
                .containsAll(needed)
        }
    }
}
