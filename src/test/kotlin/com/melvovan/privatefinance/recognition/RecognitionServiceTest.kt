package com.melvovan.privatefinance.recognition

import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateExtras
import com.melvovan.privatefinance.recognition.core.RecognitionExecution
import com.melvovan.privatefinance.recognition.core.RecognitionExecutor
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorLocation
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationResult
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionQueueOutcome
import com.melvovan.privatefinance.recognition.core.RecognitionQueuePriority
import com.melvovan.privatefinance.recognition.core.RecognitionQueueRefusal
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKey
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RecognitionServiceTest {
    private val complete = RecognitionResult(
        RecognitionVerdict.Financial,
        RecognitionFields("12.5", "CNY", TransactionDirection.Expense, "店", true),
        stage = RecognitionStage.TextModel,
    )

    private class FakeExecutor(
        override val executorId: String,
        override val location: RecognitionExecutorLocation,
        val answer: (RecognitionOrchestrationTask) -> List<RecognitionCandidate>,
    ) : RecognitionExecutor {
        val ran = mutableListOf<String>()
        var gate: CompletableDeferred<Unit>? = null

        override suspend fun execute(task: RecognitionOrchestrationTask, policy: RecognitionOrchestrationPolicy): RecognitionExecution {
            ran += task.eventId
            gate?.await()
            return RecognitionExecution(answer(task), null, "ok")
        }
    }

    private fun task(id: String, kind: RecognitionTaskKind = RecognitionTaskKind.Extract, classify: Set<String> = emptySet()) =
        RecognitionOrchestrationTask(
            eventId = id,
            input = RecognitionInput(id, 1, RecognitionSource.Notification, 0, text = "付款 12.50"),
            requestedFields = setOf(RecognitionRequestedField.Amount, RecognitionRequestedField.Direction),
            taskKind = kind,
            classification = classify,
        )

    private fun policy(local: Boolean = true, remote: Boolean = false, send: Boolean = true, current: Boolean = true) =
        RecognitionOrchestrationPolicy(remote, local, { send }, { current }, categoryVocabulary = setOf("餐饮"))

    private fun executed(outcome: RecognitionQueueOutcome<RecognitionOrchestrationResult>) =
        (outcome as RecognitionQueueOutcome.Executed).value

    @Test(timeout = 20_000)
    fun foregroundRunsBeforeEarlierBackgroundTask() = runBlocking {
        val device = FakeExecutor("device", RecognitionExecutorLocation.Device) { emptyList() }
        val service = RecognitionService().apply { register(device) }
        device.gate = CompletableDeferred()
        val first = async { service.submit(RecognitionTaskKey("a", 1, "f"), RecognitionQueuePriority.Background, task("a"), policy()) }
        yield()
        val background = async { service.submit(RecognitionTaskKey("b", 1, "f"), RecognitionQueuePriority.Background, task("b"), policy()) }
        val foreground = async { service.submit(RecognitionTaskKey("c", 1, "f"), RecognitionQueuePriority.Foreground, task("c"), policy()) }
        yield()
        device.gate!!.complete(Unit)
        listOf(first, background, foreground).forEach { it.await() }
        assertEquals(listOf("a", "c", "b"), device.ran)
    }

    @Test(timeout = 20_000)
    fun refusesRepeatsOlderRevisionsFullBacklogAndStoppedQueue() = runBlocking {
        val device = FakeExecutor("device", RecognitionExecutorLocation.Device) { emptyList() }
        val service = RecognitionService(backlogLimit = 1).apply { register(device) }
        service.submit(RecognitionTaskKey("a", 2, "f"), RecognitionQueuePriority.Background, task("a"), policy())
        suspend fun refusal(key: RecognitionTaskKey) =
            (service.submit(key, RecognitionQueuePriority.Background, task(key.eventId), policy()) as RecognitionQueueOutcome.Refused).reason
        assertEquals(RecognitionQueueRefusal.Duplicate, refusal(RecognitionTaskKey("a", 2, "f")))
        assertEquals(RecognitionQueueRefusal.Duplicate, refusal(RecognitionTaskKey("a", 1, "f")))

        device.gate = CompletableDeferred()
        val running = async { service.submit(RecognitionTaskKey("b", 1, "f"), RecognitionQueuePriority.Background, task("b"), policy()) }
        yield()
        val waiting = async { service.submit(RecognitionTaskKey("c", 1, "f"), RecognitionQueuePriority.Background, task("c"), policy()) }
        yield()
        assertEquals(RecognitionQueueRefusal.BacklogFull, refusal(RecognitionTaskKey("d", 1, "f")))
        // A newer revision of the waiting task supersedes it, and the old revision is then refused.
        val newer = async { service.submit(RecognitionTaskKey("c", 2, "f"), RecognitionQueuePriority.Background, task("c"), policy()) }
        yield()
        device.gate!!.complete(Unit)
        assertEquals(RecognitionQueueOutcome.Refused(RecognitionQueueRefusal.Superseded), waiting.await())
        running.await()
        newer.await()
        service.stop()
        assertEquals(RecognitionQueueRefusal.Stopped, refusal(RecognitionTaskKey("e", 1, "f")))
    }

    @Test(timeout = 20_000)
    fun escalatesFromDeviceToRemoteOnlyAsThePolicyAllows() = runBlocking {
        val device = FakeExecutor("device", RecognitionExecutorLocation.Device) { emptyList() }
        val remote = FakeExecutor("remote", RecognitionExecutorLocation.Remote) { listOf(RecognitionCandidate("r", complete)) }
        val service = RecognitionService().apply { register(remote); register(device) }

        val full = executed(service.submit(RecognitionTaskKey("a", 1, "f"), RecognitionQueuePriority.Background, task("a"), policy(remote = true)))
        assertEquals(listOf("rules", "device", "remote"), full.attempts.map { it.executorId })
        assertEquals(listOf("r"), full.candidates.map { it.id })

        val withheld = executed(service.submit(RecognitionTaskKey("b", 1, "f"), RecognitionQueuePriority.Background, task("b"), policy(remote = true, send = false)))
        assertEquals(listOf("b"), device.ran.drop(1))
        assertEquals(listOf("a"), remote.ran)
        assertEquals("远端发送未获许可", withheld.attempts.last().reason)

        // Rules candidates that already give every field stop the escalation.
        val seeded = task("c").copy(candidates = listOf(RecognitionCandidate("seed", complete)))
        val settled = executed(service.submit(RecognitionTaskKey("c", 1, "f"), RecognitionQueuePriority.Background, seeded, policy(remote = true)))
        assertEquals(listOf("rules"), settled.attempts.map { it.executorId })

        val stale = executed(service.submit(RecognitionTaskKey("d", 1, "f"), RecognitionQueuePriority.Background, task("d"), policy(remote = true, current = false)))
        assertEquals(emptyList<RecognitionCandidate>(), stale.candidates)
        assertEquals(listOf("b"), device.ran.drop(1))
    }

    @Test(timeout = 20_000)
    fun classificationKeepsOnlyCategoriesFromTheVocabulary() = runBlocking {
        var category = "未知类目"
        val remote = FakeExecutor("remote", RecognitionExecutorLocation.Remote) { listOf(RecognitionCandidate("draft", complete, extras = RecognitionCandidateExtras(category))) }
        val service = RecognitionService().apply { register(remote) }
        val classify = task("x", RecognitionTaskKind.Classify, setOf("draft"))
        val refused = executed(service.submit(RecognitionTaskKey("x", 1, "c"), RecognitionQueuePriority.Background, classify, policy(remote = true)))
        assertNull(refused.candidates.single().extras)
        category = "餐饮"
        val accepted = executed(service.submit(RecognitionTaskKey("x", 2, "c"), RecognitionQueuePriority.Background, classify, policy(remote = true)))
        assertEquals("餐饮", accepted.candidates.single().extras?.categoryId)
    }
}
