package com.melvovan.privatefinance.sync

import com.melvovan.privatefinance.ledger.LedgerBook
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Backs the ledger folder up to WebDAV and restores it. A snapshot is one zip of every file under
 * [root], stored as `privatefinance/ledger-<UTC time>.zip`, so the newest sorts last. The
 * credentials live in the settings ([get]/[put]); [client] gives null while they are incomplete.
 */
class WebDavBackup(
    private val root: File,
    private val get: (String) -> String?,
    private val put: (String, String) -> Unit,
    private val client: () -> WebDavClient?,
) {
    fun configured(): Boolean = client() != null

    fun saveWebDav(url: String, user: String, password: String) {
        put("webdav_url", url.trim())
        put("webdav_user", user.trim())
        put("webdav_password", password)
    }

    /** Checks the server and the credentials and makes sure the backup folder exists. */
    fun sync() {
        requireClient().mkcol(FOLDER)
    }

    /** Uploads the ledger folder (JsonlEventLog's events.jsonl) as a new snapshot and returns its name. */
    fun uploadSnapshot(): String {
        val webDav = requireClient()
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                root.walkTopDown().filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(root).invariantSeparatorsPath))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }.toByteArray()
        val name = "ledger-" + NAME_TIME.format(Instant.now()) + ".zip"
        webDav.mkcol(FOLDER)
        webDav.put("$FOLDER/$name", bytes)
        put("webdav_last_upload", Instant.now().toString())
        return name
    }

    /**
     * Replaces the ledger folder with the newest snapshot and returns its name, or null when the
     * server holds none. The caller then replays the log into the book (LedgerBook.rebuildFromLog).
     */
    fun restoreLatest(): String? {
        val webDav = requireClient()
        webDav.mkcol(FOLDER)
        val name = webDav.list(FOLDER).filter { it.startsWith("ledger-") && it.endsWith(".zip") }.maxOrNull()
            ?: return null
        val bytes = webDav.get("$FOLDER/$name")
        // Unpacked beside the ledger first, so a broken download leaves the current ledger as it was.
        val staging = File(root.parentFile, root.name + ".restore").apply { deleteRecursively(); mkdirs() }
        ZipInputStream(bytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                File(staging, entry.name).apply { parentFile?.mkdirs() }.outputStream().use { zip.copyTo(it) }
            }
        }
        root.deleteRecursively()
        check(staging.renameTo(root)) { "无法替换账本目录" }
        return name
    }

    /** The status line shown with the ledger, null while WebDAV is not configured. */
    fun status(book: LedgerBook): String? {
        if (!configured()) return null
        val last = get("webdav_last_upload") ?: return "尚未备份；账本 ${book.activeEntries().size} 笔"
        return "上次备份 $last；账本 ${book.activeEntries().size} 笔"
    }

    private fun requireClient(): WebDavClient = client() ?: error("请先保存 WebDAV 地址、用户名和密码")

    companion object {
        private const val FOLDER = "privatefinance"
        private val NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS").withZone(ZoneOffset.UTC)
    }
}
