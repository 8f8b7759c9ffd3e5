/*
 * Tests remote recognition settings, the capabilities probe, the executor's authorization and
 * daily budget checks, and the client's dropping of stale replies. Two kinds of servers are used.
 * standIn starts a Python process with token t0ken. echoServer runs in process, counts requests
 * and copies the request's ids back into a Financial reply. Every server registers a closer, and
 * all closers run after each test, so no process or port outlives it. authorize saves an
 * authorized config for an endpoint with notifications allowed and stores the token the servers
 * expect.
 */
package com.melvovan.privatefinance.recognition.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind
import com.melvovan.privatefinance.recognition.core.RemoteRequestContext
import com.melvovan.privatefinance.recognition.core.RemoteStage
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import com.melvovan.privatefinance.security.SecureSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class RemoteRecognitionTest {
    private val settings = RemoteRecognitionSettings(SecureSettings(ApplicationProvider.getApplicationContext()))
    /**
     * Shutdown actions for the processes and servers started during a test; close runs each one.
     */
    private val closers = mutableListOf<() -> Unit>()

    @After
    fun close() = closers.forEach { it() }

    /** Starts stubs/recognition-server on a free loopback port and returns its URL. */
    private fun standIn(): String {
        // Port 0 lets the script pick a free port. The token must match the one that authorize
        // saves and that the client sends.
        val process = ProcessBuilder("python3", "stubs/recognition-server/recognition_server.py", "--port", "0", "--token", "t0ken")
            .redirectErrorStream(true).start()
        closers += { process.destroy() }
        // Blocks until the first output line, which must read "listening on " followed by the URL.
        // stderr is merged, so an early error line would be read here instead.
        return process.inputStream.bufferedReader().readLine().removePrefix("listening on ")
    }

    /** A loopback server that counts requests and echoes each one, with 1 added to the [bump] field. */
    private fun echoServer(hits: AtomicInteger, bump: String? = null): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            hits.incrementAndGet()
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            // Copies the request's value for key as raw JSON. For the bump key it adds 1 to the
            // value read as a long, so a revision of 3 comes back as 4.
            fun echo(key: String) = "\"$key\":" + if (key == bump) (request[key] as JsonPrimitive).long + 1 else request[key]
            // joinToString opens with "{" and ends with ",", and the fixed verdict, fields and
            // engine_version part closes the object, giving
            // {"request_id":…,"stage":…,"verdict":"Financial",…}.
            val reply = listOf("request_id", "input_id", "input_revision", "authorization_generation", "stage").joinToString(",", "{", ",") { echo(it) } +
                """"verdict":"Financial","fields":{"amount":"1.00","direction":"Expense"},"engine_version":"echo"}"""
            // A length of 0 makes HttpServer send the body chunked, at any length.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(reply.toByteArray()) }
        }
        server.start()
        closers += { server.stop(0) }
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun authorize(endpoint: String, base: RemoteRecognitionConfig = RemoteRecognitionConfig()) {
        // Keeps the other fields of base, such as requestsPerDay, and sets authorization
        // generation 1.
        settings.saveConfig(base.copy(endpoint = endpoint, allowNotifications = true, serverIdentity = "echo", authorized = true, authorizationGeneration = 1))
        settings.saveToken("t0ken")
    }

    private fun task(text: String) = RecognitionOrchestrationTask(
        eventId = text,
        input = RecognitionInput(text, 1, RecognitionSource.Notification, 0, text = text),
        requestedFields = setOf(RecognitionRequestedField.Amount, RecognitionRequestedField.Direction),
        taskKind = RecognitionTaskKind.Extract,
    )

    /**
     * Remote is eligible and send is allowed, so only the saved config and the budget can stop a
     * request.
     */
    private val policy = RecognitionOrchestrationPolicy(sourceRemoteEligible = true, localResident = true, send = { true }, currentEpoch = { true })

    /**
     * imagePayload throws if called and image network use is refused. These text tasks never need
     * either.
     */
    private fun executor() = RemoteRecognitionExecutor(settings, imagePayload = { error("no image") }, imageNetworkAllowed = { false })

    /**
     * Only the revision changes between calls; every other value is fixed.
     */
    private fun context(revision: Long) =
        RemoteRequestContext("r1", "k1", "input", revision, 7, RecognitionSource.SelectedImage, RemoteStage.Text)

    @Test
    fun probeThenAuthorizeGivesGrant() = runBlocking {
        val endpoint = standIn()
        val probed = RemoteCapabilitiesClient().probe(endpoint, "t0ken", null, false, null)
        settings.saveConfig(RemoteRecognitionConfig(endpoint = endpoint))
        settings.saveToken("t0ken")
        val config = settings.loadConfig()
        // Authorizes the server by storing the probe's certificate identity and raising the
        // generation by one. grant() then reads these back.
        settings.saveConfig(config.copy(serverIdentity = probed.certificateIdentity, authorizationGeneration = config.authorizationGeneration + 1, authorized = true))
        val grant = settings.loadConfig().grant()
        assertEquals(probed.value.server_identity, grant?.serverIdentity)
        assertTrue(RemoteStage.Text in grant!!.stages && "Text" in probed.value.capabilities)
        assertEquals("t0ken", settings.token())
    }

    @Test
    fun revokedAuthorizationSendsNothing() = runBlocking {
        val hits = AtomicInteger()
        authorize(echoServer(hits))
        val config = settings.loadConfig()
        // Revokes by clearing the identity, setting authorized to false and raising the
        // generation. The executor then returns no candidates and the server receives no request.
        settings.saveConfig(config.copy(serverIdentity = "", authorized = false, authorizationGeneration = config.authorizationGeneration + 1))
        val execution = executor().execute(task("支付 ¥12.00"), policy)
        assertTrue(execution.candidates.isEmpty())
        assertEquals(0, hits.get())
    }

    @Test
    fun budgetRefusesRequestPastDailyLimit() = runBlocking {
        val hits = AtomicInteger()
        authorize(echoServer(hits), RemoteRecognitionConfig(requestsPerDay = 1))
        // The first request uses up the one allowed per day and gets the echoed candidate.
        assertEquals(1, executor().execute(task("支付 ¥12.00"), policy).candidates.size)
        val refused = executor().execute(task("支付 ¥13.00"), policy)
        // The second is refused before sending, with a reason that contains 额度. The server saw one
        // request and the stored usage counts one.
        assertTrue(refused.candidates.isEmpty() && "额度" in refused.reason)
        assertEquals(1, hits.get())
        assertEquals(1, settings.loadUsage().requests)
    }

    @Test
    fun staleResponseIsDropped() = runBlocking {
        val client = RemoteRecognitionClient()
        val fresh = echoServer(AtomicInteger())
        assertNotNull(client.text(fresh, "t0ken", context(3), "支付 ¥1.00"))
        // A reply whose input_revision is one higher than sent (4 for 3) is dropped, and so is one
        // whose authorization_generation was changed.
        assertNull(client.text(echoServer(AtomicInteger(), "input_revision"), "t0ken", context(3), "支付 ¥1.00"))
        assertNull(client.text(echoServer(AtomicInteger(), "authorization_generation"), "t0ken", context(3), "支付 ¥1.00"))
    }

    @Test
    fun clientAgainstStandInReturnsFieldsOfTheTextSent() = runBlocking {
        val endpoint = standIn()
        val client = RemoteRecognitionClient()
        // The reply fields follow the text sent: ￥38.50 gives amount 38.50 in CNY, with
        // counterparty 星巴克 and direction Expense.
        val paid = client.text(endpoint, "t0ken", context(1), "微信支付 向星巴克付款 ￥38.50 支付成功")!!.envelope.fields
        assertEquals(listOf("38.50", "CNY", "星巴克"), listOf(paid.amount, paid.currency, paid.counterparty))
        assertEquals(TransactionDirection.Expense, paid.direction)
        val salary = client.text(endpoint, "t0ken", context(2), "工资到账 USD 8,000.00")!!.envelope.fields
        // The thousands separator is dropped, so 8,000.00 comes back as 8000.00, and this text
        // yields Income.
        assertEquals(listOf("8000.00", "USD"), listOf(salary.amount, salary.currency))
        assertEquals(TransactionDirection.Income, salary.direction)
    }
}
