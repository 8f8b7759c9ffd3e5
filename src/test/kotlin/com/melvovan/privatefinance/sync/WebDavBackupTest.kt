/*
 * Round-trips the ledger through a WebDAV backup served by rclone on loopback, started once for
 * the whole class with fixed credentials. A book with two manual entries is uploaded. The upload
 * is restored into an empty directory, and a book rebuilt from the restored log must hold the same
 * entries. A wrong password surfaces as an IOException carrying the HTTP 401 status.
 */
package com.melvovan.privatefinance.sync

import com.melvovan.privatefinance.ledger.JsonlEventLog
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.ledger.ensureDefaultAccounts
import com.melvovan.privatefinance.quick.QuickDraft
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test

/** Against `rclone serve webdav` on a free loopback port, started here. */
class WebDavBackupTest {
    companion object {
        private lateinit var rclone: Process
        private lateinit var url: String

        @BeforeClass @JvmStatic
        fun startServer() {
            // Binds port 0 to get a free port, then releases it for rclone.
            val port = ServerSocket(0).use { it.localPort }
            val served = Files.createTempDirectory("webdav").toFile()
            rclone = ProcessBuilder(
                "rclone", "serve", "webdav", served.path, "--addr", "127.0.0.1:$port",
                "--user", "finance", "--pass", "secret", "--config", "/dev/null",
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            url = "http://127.0.0.1:$port/"
            // Polls up to 600 times at 100 ms intervals, about a minute, and returns as soon as a
            // TCP connection succeeds.
            repeat(600) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
                Thread.sleep(100)
            }
            error("rclone did not start")
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            rclone.destroy()
        }
    }

    /**
     * Builds a backup over the given ledger root whose client uses the served URL and user
     * "finance". The password defaults to the server's; the other callbacks return null or do
     * nothing.
     */
    private fun backup(root: File, password: String = "secret") =
        WebDavBackup(root, { null }, { _, _ -> }, { WebDavClient(url, "finance", password) })

    @Test
    fun uploadThenRestoreIntoFreshBookGivesSameEntries() {
        val ledger = Files.createTempDirectory("ledger").toFile()
        val book = LedgerBook("device-a", JsonlEventLog(ledger)).apply { ensureDefaultAccounts() }
        val wechat = book.defaultSourceAccountId("expense", "CNY", "微信")
        LedgerIntake.postManual(book, QuickDraft("2026-03-01T12:00:00Z", "expense", "32.00", "CNY", "午饭", "餐饮"), wechat)
        LedgerIntake.postManual(book, QuickDraft("2026-03-02T08:00:00Z", "expense", "6.50", "CNY", "公交", "交通"), wechat)
        // An empty ledger directory path that a restore will fill.
        val freshRoot = File(Files.createTempDirectory("fresh").toFile(), "ledger")
        // restoreLatest returns null before this test uploads anything.
        assertNull(backup(freshRoot).restoreLatest())

        val name = backup(ledger).uploadSnapshot()

        // Restore returns the name of the snapshot just uploaded.
        assertEquals(name, backup(freshRoot).restoreLatest())
        // A book with a different device id rebuilds its entries from the restored log.
        val fresh = LedgerBook("device-b", JsonlEventLog(freshRoot)).apply { rebuildFromLog() }
        assertEquals(book.entries, fresh.entries)
        assertEquals(2, fresh.activeEntries().size)
    }

    @Test
    fun restoreWithWrongPasswordFails() {
        val ledger = Files.createTempDirectory("ledger").toFile()
        // With the wrong password the server answers 401, which restore raises as an IOException.
        val error = assertThrows(java.io.IOException::class.java) { backup(ledger, "wrong").restoreLatest() }
        assertEquals(true, error.message!!.contains("401"))
    }
}
