/*
 * Runs learning sync against a relay stub process started before each test and stopped after it.
 * The test uploads a snapshot, then checks that the relay stored it encrypted, that the job status
 * and summary report the upload, and that the relay counts one snapshot.
 */
package com.melvovan.privatefinance.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Against stubs/learning-relay, started here on a free loopback port. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class LearningCloudSyncTest {
    private lateinit var relay: Process
    private lateinit var stored: File

    @Before
    fun startRelay() {
        val data = Files.createTempDirectory("relay").toFile()
        stored = File(data, "snapshots")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The port argument 0 lets the relay choose its own port, and it stores data under the
        // temporary directory.
        relay = ProcessBuilder(java, "stubs/learning-relay/LearningRelay.java", "0", data.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Blocks until the relay prints its first line. A null line means it exited before
        // announcing an address.
        val ready = relay.inputStream.bufferedReader().readLine() ?: error("relay did not start")
        // The base URL is set before any client or sync object is built in the test, so all of
        // them use the stub.
        System.setProperty(LearningRelayClient.BASE_URL_PROPERTY, ready.substringAfter("listening on "))
    }

    @After
    fun stopRelay() {
        relay.destroy()
    }

    @Test
    fun snapshotIsStoredEncryptedAndStatusReadsBack() {
        val sync = LearningCloudSync(ApplicationProvider.getApplicationContext())
        // An assertion is submitted before uploading, and authorized() reads true afterwards.
        LearningRelayClient().submitAssertion("nas-issued-assertion")
        val snapshot = """{"rules":["午饭 餐饮"]}""".toByteArray()

        sync.upload(snapshot)

        // listFiles() returns null if the snapshots directory does not exist, which fails the test
        // here.
        val files = stored.listFiles()!!
        assertEquals(1, files.size)
        // The stored file holds no word from the plaintext snapshot but does have a ciphertext
        // field.
        assertFalse(files[0].readText().contains("午饭"))
        assertTrue(files[0].readText().contains("\"ciphertext\""))
        assertEquals("uploaded", sync.jobs().single().status)
        assertTrue(sync.authorized())
        // The summary reports one snapshot uploaded and none pending.
        assertTrue(sync.summary().startsWith("已上传 1 个，待上传 0 个"))
        assertEquals("1", LearningRelayClient().status().getValue("snapshots").toString())
    }
}
