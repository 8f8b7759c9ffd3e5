/*
 * Drives MainViewModel end to end against real child processes: an rclone WebDAV server on a local
 * port for backup and restore, and a Java relay stub for learning-cloud uploads. Each test starts
 * its processes and adds them to processes, so the @After hook destroys them even when an
 * assertion fails. The test then calls view-model actions and uses idleUntil to poll until the
 * loading or busy flags clear and lastMessage shows the expected text. Messages are compared as
 * exact strings, so changing any user-facing wording breaks these tests.
 */
package com.melvovan.privatefinance

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.sync.LearningRelayClient
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J13 backup and J21 learning cloud, through MainViewModel against rclone and stubs/learning-relay. */
@RunWith(AndroidJUnit4::class)
class SyncJobsTest {
    /**
     * Every started server is collected here so stop() can destroy it after each test.
     */
    private val processes = mutableListOf<Process>()

    @After
    fun stop() = processes.forEach { it.destroy() }

    /**
     * Posts one manual CNY expense through the ledger's withBook, charged to the default expense
     * source account for the 微信 channel. Timestamp and category are the same on every call, so
     * only the amount and description vary.
     */
    private fun book(vm: MainViewModel, amount: String, description: String) = vm.services.ledger.withBook {
        LedgerIntake.postManual(this, QuickDraft("2026-03-01T12:00:00Z", "expense", amount, "CNY", description, "餐饮"), defaultSourceAccountId("expense", "CNY", "微信"))
    }

    @Test
    fun backupSavesSyncsRestoresAndExports() {
        // Port 0 lets the OS pick a free port. The socket closes at once so that rclone can bind
        // the same number.
        val port = ServerSocket(0).use { it.localPort }
        // Passing /dev/null as the config keeps rclone from reading a user config file. Its output
        // is discarded, so a failed start shows only as the connection wait below never
        // succeeding.
        processes += ProcessBuilder(
            "rclone", "serve", "webdav", Files.createTempDirectory("webdav").toString(), "--addr", "127.0.0.1:$port",
            "--user", "finance", "--pass", "secret", "--config", "/dev/null",
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val vm = unlockedViewModel()
        book(vm, "32.00", "午饭")
        // Syncing before the settings are saved is refused by the backup itself.
        vm.syncNow()
        idleUntil { !vm.loading.value && vm.lastMessage == "请先保存 WebDAV 地址、用户名和密码" }
        // The server starts asynchronously, so the test retries a TCP connect until it succeeds
        // before saving settings that the view model will contact.
        idleUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        vm.saveWebDav("http://127.0.0.1:$port/", "finance", "secret")
        idleUntil { !vm.loading.value }
        // The saved URL keeps the port and trailing slash as entered, and the user name is stored
        // alongside it.
        assertTrue(vm.getWebdavUrl().endsWith(":$port/") && vm.getWebdavUser() == "finance")
        // The backup screen and the settings row follow the save and the sync at once.
        assertTrue(vm.ledgerUi.value.backupConfigured)
        vm.syncNow()
        idleUntil { !vm.loading.value && vm.lastMessage == "已同步到群晖" }
        assertTrue(vm.ledgerUi.value.backupStatus, vm.ledgerUi.value.backupStatus.startsWith("上次备份"))
        // This entry is booked after the backup, so it exists only locally. The export proves it
        // is present before the restore.
        book(vm, "6.50", "公交")
        assertTrue("公交" in vm.exportCsv().decodeToString())

        // The restore replaces the local ledger with the backed-up one, which drops the 6.50 entry
        // booked after the sync.
        vm.restoreNow()
        idleUntil { !vm.loading.value && vm.lastMessage == "已从群晖恢复账本" }
        val csv = vm.exportCsv().decodeToString().lines()
        // Two non-blank lines: the header plus the single 32.00 lunch from the backup. Blank lines
        // produced by the final newline are filtered out before counting.
        assertEquals(2, csv.filter { it.isNotBlank() }.size)
        assertTrue("午饭" in csv[1] && "32.00" in csv[1])
    }

    @Test
    fun learningCloudAuthorizesSyncsAndRevokes() {
        val data = Files.createTempDirectory("relay").toFile()
        // The relay runs as a single-file Java source with port 0 and a data directory. Its first
        // stdout line announces the address.
        val relay = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/learning-relay/LearningRelay.java", "0", data.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start().also { processes += it }
        // Everything after the "listening on " prefix becomes the base URL that
        // LearningRelayClient reads from a system property. It is set before the view model is
        // created.
        System.setProperty(LearningRelayClient.BASE_URL_PROPERTY, relay.inputStream.bufferedReader().readLine().substringAfter("listening on "))
        val vm = unlockedViewModel()
        // Asks the relay itself, through a fresh client, whether an authorization is stored,
        // independently of the view model's own flag.
        fun relayAuthorized() = LearningRelayClient().status().getValue("authorized").jsonPrimitive.boolean
        // Issue 10: a blank or over-16-KiB assertion is refused before anything reaches the relay.
        for (assertion in listOf("  ", "x".repeat(16 * 1024 + 1))) {
            // Counting messages before each attempt lets the wait detect a new message even when
            // its text repeats the previous round's.
            val before = vm.messages.value.size
            vm.authorizeLearningCloudAssertion(assertion)
            idleUntil { vm.messages.value.size > before && !vm.learningCloudBusy.value }
            assertEquals("授权失败，请使用群晖新签发的短期授权断言，而非 API Key 或同步令牌", vm.lastMessage)
            assertFalse(relayAuthorized())
        }

        vm.authorizeLearningCloudAssertion("nas-issued-assertion")
        idleUntil { vm.lastMessage == "群晖上传授权已保存" }
        assertTrue(vm.learningCloudAuthorized.value)
        vm.syncLearningCloud()
        idleUntil { vm.lastMessage == "已安排同步；有未归档快照时优先续传原快照" }
        assertTrue(vm.learningCloudStatus.value, vm.learningCloudStatus.value.startsWith("已上传 1 个，待上传 0 个"))
        // The relay stores one file per uploaded snapshot under snapshots, so exactly one file
        // means one upload.
        assertEquals(1, File(data, "snapshots").listFiles()!!.size)
        vm.revokeLearningCloud()
        idleUntil { vm.lastMessage == "已撤销上传授权并停止本机同步" }
        // Revocation must clear both the local flag and the relay's authorization.
        assertFalse(vm.learningCloudAuthorized.value || relayAuthorized())
    }
}
