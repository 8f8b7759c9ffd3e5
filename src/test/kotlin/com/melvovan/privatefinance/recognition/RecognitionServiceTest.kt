/*
 * Exercises RecognitionService's queue and its escalation across executors. It uses Fake executors
 * that record the event ids they start and can be held on a gate. The run helper wraps submit with
 * a RecognitionTaskKey of id, revision and "f", and value() reads an Executed outcome. Holding a
 * fake's gate keeps one task busy, so later submissions wait in the backlog. Once the gate
 * completes, the tests check ordering, refusals and supersession.
 */
package com.melvovan.privatefinance.recognition

import com.melvovan.privatefinance.recognition.core.*
import com.melvovan.privatefinance.recognition.core.RecognitionQueuePriority.Background
import com.melvovan.privatefinance.recognition.core.RecognitionQueueRefusal.*
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test

class RecognitionServiceTest {
    /**
     * A Financial result with amount, currency, direction and counterparty all filled. The remote
     * fake returns it, and a task seeded with it stops after the rules attempt.
     */
    private val complete = RecognitionResult(
        RecognitionVerdict.Financial, RecognitionFields("12.5", "CNY", TransactionDirection.Expense, "店", true), stage = RecognitionStage.TextModel,
    )

    /**
     * ran is appended before the gate is awaited, so it records start order rather than finish
     * order. While gate is null, execute returns at once. answer is called on each return, so a
     * lambda that reads a local var sees its value at that moment.
     */
    private class Fake(override val executorId: String, override val location: RecognitionExecutorLocation, val answer: () -> List<RecognitionCandidate>) : RecognitionExecutor {
        val ran = mutableListOf<String>()
        var gate: CompletableDeferred<Unit>? = null
        override suspend fun execute(task: RecognitionOrchestrationTask, policy: RecognitionOrchestrationPolicy): RecognitionExecution {
            ran += task.eventId
            gate?.await()
            return RecognitionExecution(answer(), null, "ok")
        }
    }

    /**
     * eventId and input id are both id, the task asks for Amount only, and it carries the
     * classification draft.
     */
    private fun task(id: String, kind: RecognitionTaskKind = RecognitionTaskKind.Extract) = RecognitionOrchestrationTask(
        id, RecognitionInput(id, 1, RecognitionSource.Notification, 0), setOf(RecognitionRequestedField.Amount), taskKind = kind, classification = setOf("draft"),
    )

    /**
     * Arguments go in order to sourceRemoteEligible, localResident, send and currentEpoch. send
     * and current are captured in lambdas, so the service reads them whenever it calls those
     * lambdas.
     */
    private fun policy(remote: Boolean = true, send: Boolean = true, current: Boolean = true) =
        RecognitionOrchestrationPolicy(remote, true, { send }, { current }, categoryVocabulary = setOf("餐饮"))

    private suspend fun RecognitionService.run(id: String, revision: Long = 1, priority: RecognitionQueuePriority = Background, task: RecognitionOrchestrationTask = task(id), policy: RecognitionOrchestrationPolicy = policy()) =
        submit(RecognitionTaskKey(id, revision, "f"), priority, task, policy)

    /**
     * Casts without checking, so a Refused outcome fails the test here with a ClassCastException.
     */
    private fun RecognitionQueueOutcome<RecognitionOrchestrationResult>.value() = (this as RecognitionQueueOutcome.Executed).value

    /**
     * Task a holds the only executor on the gate while b and then the Foreground c queue behind
     * it. After release, c starts before b, giving a, c, b.
     */
    @Test(timeout = 20_000)
    fun foregroundRunsBeforeEarlierBackgroundTask() = runBlocking {
        val device = Fake("device", RecognitionExecutorLocation.Device) { emptyList() }
        val service = RecognitionService().apply { register(device) }
        device.gate = CompletableDeferred()
        val first = async { service.run("a") }
        yield()
        val later = listOf(async { service.run("b") }, async { service.run("c", priority = RecognitionQueuePriority.Foreground) })
        yield()
        device.gate!!.complete(Unit)
        (later + first).forEach { it.await() }
        assertEquals(listOf("a", "c", "b"), device.ran)
    }

    @Test(timeout = 20_000)
    fun refusesRepeatsOlderRevisionsFullBacklogAndStoppedQueue() = runBlocking {
        val device = Fake("device", RecognitionExecutorLocation.Device) { emptyList() }
        val service = RecognitionService(backlogLimit = 1).apply { register(device) }
        // Runs at once because no gate is set yet. The repeat of revision 2 is refused as
        // Duplicate even though this run has finished, and the older revision 1 is refused the
        // same way.
        service.run("a", 2)
        assertEquals(RecognitionQueueOutcome.Refused(Duplicate), service.run("a", 2))
        assertEquals(RecognitionQueueOutcome.Refused(Duplicate), service.run("a", 1))
        device.gate = CompletableDeferred()
        val running = async { service.run("b") }
        yield()
        // With b running on the gate, c fills the backlog of one, so d is refused as BacklogFull.
        val waiting = async { service.run("c") }
        yield()
        assertEquals(RecognitionQueueOutcome.Refused(BacklogFull), service.run("d"))
        // A newer revision takes the waiting one's place even with the backlog full.
        val newer = async { service.run("c", 2) }
        yield()
        device.gate!!.complete(Unit)
        // c at revision 1 was replaced by c at revision 2, so its waiting caller gets Superseded
        // instead of a run.
        assertEquals(RecognitionQueueOutcome.Refused(Superseded), waiting.await())
        assertTrue(newer.await() is RecognitionQueueOutcome.Executed && running.await() is RecognitionQueueOutcome.Executed)
        service.stop()
        assertEquals(RecognitionQueueOutcome.Refused(Stopped), service.run("e"))
    }

    /**
     * Only device and remote are registered, yet attempts start with "rules", so that stage comes
     * from the service itself. Device runs before remote even though remote was registered first.
     */
    @Test(timeout = 20_000)
    fun escalatesFromRulesToDeviceToRemoteOnlyAsThePolicyAllows() = runBlocking {
        val device = Fake("device", RecognitionExecutorLocation.Device) { emptyList() }
        val remote = Fake("remote", RecognitionExecutorLocation.Remote) { listOf(RecognitionCandidate("draft", complete)) }
        val service = RecognitionService().apply { register(remote); register(device) }
        assertEquals(listOf("rules", "device", "remote"), service.run("a").value().attempts.map { it.executorId })
        // With send false, the last attempt carries the refusal reason and the remote fake never
        // runs for b, as the ran check at the end confirms.
        assertEquals("远端发送未获许可", service.run("b", policy = policy(send = false)).value().attempts.last().reason)
        val seeded = task("c").copy(candidates = listOf(RecognitionCandidate("seed", complete)))
        // A task that already carries a complete candidate stops after rules and reaches neither
        // fake.
        assertEquals(listOf("rules"), service.run("c", task = seeded).value().attempts.map { it.executorId })
        // When the epoch is not current, neither fake runs for d and no candidates come back.
        assertEquals(emptyList<RecognitionCandidate>(), service.run("d", policy = policy(current = false)).value().candidates)
        assertEquals(listOf("a", "b"), device.ran)
        assertEquals(listOf("a"), remote.ran)
    }

    /**
     * The remote's category is read from the captured var on each call. An id outside the
     * vocabulary leaves extras null, while a vocabulary id is kept. The second run uses revision 2
     * because resubmitting x at revision 1 would be refused as Duplicate.
     */
    @Test(timeout = 20_000)
    fun classificationKeepsOnlyCategoriesFromTheVocabulary() = runBlocking {
        var category = "未知类目"
        val remote = Fake("remote", RecognitionExecutorLocation.Remote) { listOf(RecognitionCandidate("draft", complete, extras = RecognitionCandidateExtras(category))) }
        val service = RecognitionService().apply { register(remote) }
        assertNull(service.run("x", 1, task = task("x", RecognitionTaskKind.Classify)).value().candidates.single().extras)
        category = "餐饮"
        assertEquals("餐饮", service.run("x", 2, task = task("x", RecognitionTaskKind.Classify)).value().candidates.single().extras?.categoryId)
    }
}
