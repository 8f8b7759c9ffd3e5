/*
 * Installs approved local models by downloading each manifest file over HTTP into a per-version
 * staging directory under root, verifying the staged payload, moving it atomically into
 * versions/<key>, and then atomically replacing an active-<id> pointer file that holds that key.
 * Interrupted downloads resume with Range and If-Range requests, using a strong ETag saved beside
 * the payload. All disk work runs under one lock shared by every instance. Cancel and pause flags
 * and the network predicate are polled at checkpoints so a long transfer stops promptly.
 * activeDirectory reads the pointer back and re-verifies the version before returning it.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.AtomicModelInstaller
import com.melvovan.privatefinance.recognition.core.LocalModelCatalog
import com.melvovan.privatefinance.recognition.core.LocalModelManifest
import com.melvovan.privatefinance.recognition.core.ModelFile
import com.melvovan.privatefinance.recognition.core.ModelInstallState
import com.melvovan.privatefinance.recognition.core.ModelStoragePreflight
import com.melvovan.privatefinance.recognition.core.ModelVerification
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class ModelDownloadInstaller(
    private val root: Path,
    entries: List<ModelDownloadEntry>,
    private val transport: ModelHttpTransport,
    private val networkAllowed: () -> Boolean,
    private val freeBytes: () -> Long = { Files.getFileStore(root).usableSpace },
) : AtomicModelInstaller {
    // toList, toSet and toMap build new collections, so later changes to the caller's collections
    // cannot alter the approved manifests or their URLs.
    private val entries = entries.map { entry ->
        entry.copy(
            manifest = entry.manifest.copy(
                files = entry.manifest.files.toList(),
                supportedAbis = entry.manifest.supportedAbis.toSet(),
            ),
            urls = entry.urls.toMap(),
        )
    }
    // The catalog is built from the same copied manifests and is passed to every verification, so
    // only these manifests are treated as approved.
    private val catalog = LocalModelCatalog(this.entries.map(ModelDownloadEntry::manifest))
    private val cancelled = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    @Volatile override var state: ModelInstallState = ModelInstallState.Absent
        private set
    @Volatile var lastError: String? = null
        private set
    // Records the staging directory of the current or most recent install so cancel can delete it;
    // it is written and cleared only under storageLock.
    private var resumableStage: Path? = null

    init {
        this.entries.forEach { entry ->
            require(entry.urls.keys == entry.manifest.files.map { it.path }.toSet())
            entry.urls.values.forEach(::requireTrustedHttps)
        }
    }

    override fun cancel() {
        cancelled.set(true)
        // install holds storageLock for its whole run, so cancel waits here until the running
        // install has seen the flag and returned, then deletes its staging data.
        synchronized(storageLock) {
            // User cancellation releases partial data; connectivity/process interruption keeps it for Range resume.
            resumableStage?.let { runCatching { removeTree(it) } }
            resumableStage = null
        }
    }

    // Only raises the flag; the staging data is kept, and a later install of the same manifest
    // reuses the same stage path and resumes.
    fun pause() {
        paused.set(true)
    }

    override fun install(manifest: LocalModelManifest): ModelInstallState = synchronized(storageLock) {
        // Both flags are cleared so a pause or cancel from an earlier run does not abort this one.
        cancelled.set(false)
        paused.set(false)
        lastError = null
        // Matching uses equality of the whole manifest; an unknown manifest fails before any file
        // is touched.
        val entry = entries.singleOrNull { it.manifest == manifest } ?: run {
            state = ModelInstallState.Failed
            lastError = "manifest_not_approved"
            return state
        }
        val key = versionKey(manifest)
        // The stage path depends only on the version key, so a retry of the same manifest finds
        // the earlier partial files.
        val stage = root.resolve("staging").resolve(key)
        resumableStage = stage
        val payload = stage.resolve("payload")
        try {
            ensureDirectory(root)
            checkpoint()
            // A failure here is not an IOException, so the catch reports insufficient_storage and
            // deletes the stage.
            require(ModelStoragePreflight.canStage(manifest.sizeBytes, freeBytes())) { "insufficient_storage" }
            ensureDirectory(payload)
            state = ModelInstallState.Staging
            manifest.files.forEachIndexed { index, file ->
                checkpoint()
                // ETag files are kept in the stage rather than in payload, so the directory moved
                // into versions holds only the downloaded model files.
                download(file, entry.urls.getValue(file.path), payload.resolve(file.path), stage.resolve("etag-$index"))
            }
            checkpoint()
            // An empty result from verifyDirectory means no problems were found.
            require(ModelVerification.verifyDirectory(payload, manifest, catalog).isEmpty()) {
                "model_verification_failed"
            }
            state = ModelInstallState.Verified
            val versions = root.resolve("versions")
            ensureDirectory(versions)
            val destination = versions.resolve(key)
            assertSafe(destination)
            checkpoint()
            // An existing version directory is re-verified and reused; the unused payload is then
            // deleted with the stage at the end.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                require(ModelVerification.verifyDirectory(destination, manifest, catalog).isEmpty()) {
                    "existing_version_invalid"
                }
            } else {
                Files.move(payload, destination, StandardCopyOption.ATOMIC_MOVE)
            }
            val active = root.resolve("active-${manifest.id}")
            val pending = stage.resolve("active.tmp")
            assertSafe(active)
            assertSafe(pending)
            // The pointer is written to a temporary file first, so the atomic move below lets
            // readers see either the old key or the new key, never a partly written file.
            Files.write(
                pending,
                key.toByteArray(Charsets.UTF_8),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            )
            checkpoint()
            Files.move(pending, active, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            state = ModelInstallState.Installed
            // Cleanup errors are ignored because the model is already Installed.
            runCatching { removeTree(stage) }
        } catch (exception: Exception) {
            state = ModelInstallState.Failed
            // Order matters: checkpoint throws CancellationException for both cancel and pause, so
            // the flags are checked before the exception type; losing the network throws
            // IOException and is reported as download_interrupted.
            lastError = when {
                cancelled.get() -> "cancelled"
                paused.get() -> "paused"
                exception is IOException -> "download_interrupted"
                else -> exception.message?.take(120) ?: "installation_failed"
            }
            // Partial data is kept after an IOException or a pause, so Range resume can use it. It
            // is deleted after a cancel or any other failure, such as invalid_http_response or
            // model_verification_failed.
            if (cancelled.get() || (exception !is IOException && !paused.get())) {
                runCatching { removeTree(stage) }
            }
        }
        return state
    }

    fun activeDirectory(manifest: LocalModelManifest): Path? = synchronized(storageLock) {
        if (!catalog.approves(manifest)) return null
        val pointer = root.resolve("active-${manifest.id}")
        return runCatching {
            assertSafe(pointer)
            require(Files.isRegularFile(pointer, LinkOption.NOFOLLOW_LINKS))
            // A version key is 64 hex characters, so a larger pointer file cannot be valid; any
            // failed check makes runCatching return null.
            require(Files.size(pointer) <= 260)
            val expected = versionKey(manifest)
            require(readSmallText(pointer) == expected)
            val directory = root.resolve("versions").resolve(expected)
            directory.takeIf { ModelVerification.verifyDirectory(it, manifest, catalog).isEmpty() }
        }.getOrNull()
    }

    private fun download(file: ModelFile, url: String, target: Path, etagPath: Path) {
        ensureDirectory(target.parent)
        assertSafe(target)
        assertSafe(etagPath)
        // Bytes already on disk become the resume offset.
        var offset = if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            require(Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) { "unsafe_file" }
            Files.size(target)
        } else 0L
        // A file already at full size is skipped without a request; its content is checked later
        // by verification.
        if (offset == file.sizeBytes) return
        // The saved ETag is used only if it is a regular file of at most 512 bytes holding a
        // strong ETag.
        val etag = (
            if (!Files.isRegularFile(etagPath, LinkOption.NOFOLLOW_LINKS) || Files.size(etagPath) > 512) null
            else readSmallText(etagPath)
        )?.takeIf { it.isStrongEtag() }
        // A missing validator or oversized partial body cannot be resumed safely.
        if (offset > file.sizeBytes || etag == null) {
            offset = 0L
        }
        // If the server does not honour the range, restart once from byte zero.
        repeat(2) { attempt ->
            checkpoint()
            // etag is non-null whenever offset is above zero, because offset was reset to zero
            // whenever etag was null.
            val headers = if (offset > 0) mapOf("Range" to "bytes=$offset-", "If-Range" to etag!!) else emptyMap()
            val couldNotResume = transport.get(url, headers).use { response ->
                val freshPartialBody = offset > 0 &&
                    response.status == 206 &&
                    response.header("ETag") == etag &&
                    response.header("Content-Range") == "bytes $offset-${file.sizeBytes - 1}/${file.sizeBytes}"
                // Returning true makes the outer loop retry once from byte zero.
                if (offset > 0 && !freshPartialBody) return@use true
                require(if (offset > 0) freshPartialBody else response.status == 200) { "invalid_http_response" }
                response.header("Content-Encoding")?.let { require(it == "identity") { "encoded_model_response" } }
                val expectedLength = file.sizeBytes - offset
                response.header("Content-Length")?.let { require(it.toLongOrNull() == expectedLength) { "invalid_content_length" } }
                val returnedEtag = response.header("ETag")?.takeIf { it.isStrongEtag() }
                if (returnedEtag != null) {
                    Files.write(
                        etagPath,
                        returnedEtag.toByteArray(Charsets.UTF_8),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS,
                    )
                } else {
                    Files.deleteIfExists(etagPath)
                }
                Files.newOutputStream(
                    target,
                    *if (offset > 0) {
                        arrayOf<OpenOption>(StandardOpenOption.WRITE, StandardOpenOption.APPEND, LinkOption.NOFOLLOW_LINKS)
                    } else {
                        arrayOf<OpenOption>(
                            StandardOpenOption.CREATE,
                            StandardOpenOption.WRITE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            LinkOption.NOFOLLOW_LINKS,
                        )
                    },
                ).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var written = offset
                    while (true) {
                        checkpoint()
                        // The read limit is one byte more than what remains. For sizeBytes 1000
                        // and written 999, up to 2 bytes are requested, and receiving 2 fails the
                        // next check as response_too_large.
                        val read = response.body.read(buffer, 0, minOf(buffer.size.toLong(), file.sizeBytes - written + 1L).toInt())
                        if (read < 0) break
                        require(read <= file.sizeBytes - written) { "response_too_large" }
                        output.write(buffer, 0, read)
                        written += read
                    }
                    // A short body is an IOException, so the stage and the bytes written so far
                    // are kept for a later resume.
                    if (written != file.sizeBytes) throw IOException("response_truncated")
                }
                false
            }
            if (!couldNotResume) return
            // Only the first attempt may ask for a restart; with offset zero the second attempt
            // never returns true.
            check(attempt == 0) { "range_restart_failed" }
            offset = 0L
        }
    }

    // Reading up to 513 bytes lets a 513th byte prove the file is larger than the 512-byte limit.
    private fun readSmallText(path: Path): String = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { input ->
        val buffer = ByteArray(513)
        var total = 0
        while (total < buffer.size) {
            val read = input.read(buffer, total, buffer.size - total)
            if (read < 0) break
            total += read
        }
        require(total <= 512) { "metadata_too_large" }
        String(buffer, 0, total, Charsets.UTF_8)
    }

    // The value must be quoted printable ASCII with no inner quote; a weak W/"..." value fails
    // because it does not start with a quote.
    private fun String.isStrongEtag() =
        length in 2..512 && first() == '"' && last() == '"' && substring(1, lastIndex).all { it.code in 0x21..0x7e && it != '"' }

    private fun checkpoint() {
        if (cancelled.get() || paused.get()) throw CancellationException("interrupted")
        // Network loss is an IOException, so partial data is kept, unlike a cancel.
        if (!networkAllowed()) throw IOException("wifi_required_or_network_unavailable")
    }

    private fun assertSafe(path: Path) {
        val normalized = path.toAbsolutePath().normalize()
        // Normalizing first means ".." segments cannot move the path out of root.
        require(normalized.startsWith(root.toAbsolutePath().normalize())) { "path_outside_private_storage" }
        var cursor: Path? = normalized
        // Every ancestor up to the filesystem root is checked, including the directories above
        // root.
        while (cursor != null) {
            require(!Files.isSymbolicLink(cursor)) { "symbolic_link" }
            cursor = cursor.parent
        }
    }

    private fun ensureDirectory(path: Path) {
        assertSafe(path)
        Files.createDirectories(path)
        require(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) { "invalid_directory" }
        // The check is repeated after creation because createDirectories may have created new path
        // components.
        assertSafe(path)
    }

    private fun removeTree(path: Path) {
        assertSafe(path)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        Files.walk(path).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach { item ->
                assertSafe(item)
                Files.delete(item)
            }
        }
    }

    // The key is a 64-character lowercase hex SHA-256 of id, NUL and version; the NUL separator
    // keeps id "a" with version "bc" distinct from id "ab" with version "c".
    private fun versionKey(manifest: LocalModelManifest): String =
        MessageDigest.getInstance("SHA-256")
            .digest("${manifest.id}\u0000${manifest.version}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Held in the companion, the lock is shared by every installer in the process, so
         * installs, cancels and pointer reads never interleave.
         */
        val storageLock: Any = Any()
    }
}
