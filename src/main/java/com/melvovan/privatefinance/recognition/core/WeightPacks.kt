/*
 * Parses and checks external weight packs. parseManifest turns manifest.json text into a
 * WeightPackManifest, or into a Refused reason for a malformed manifest, an unsafe id, version or
 * path, a bad hash or a duplicate path. verifyListedFiles then reads each listed file through an
 * opener the caller supplies, hashes it with SHA-256 and counts its bytes, and returns one failure
 * reason per bad file. The manifest's fingerprint covers id, version, runtime and every file's
 * path, hash and size.
 */
package com.melvovan.privatefinance.recognition.core

import java.io.InputStream
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * parseManifest stores sha256 in lower case; a null sizeBytes means the byte count is not
 * compared.
 */
data class WeightPackFile(val path: String, val sha256: String, val sizeBytes: Long? = null)

/** The parsed manifest.json of an external weight pack; [fingerprint] tells two same-named packs apart. */
data class WeightPackManifest(
    val id: String,
    val version: String,
    val runtime: String,
    val displayName: String?,
    val files: List<WeightPackFile>,
) {
    val fingerprint: String by lazy {
        // A missing size prints as "null", so a manifest that omits sizes gets a different
        // fingerprint from one that lists them. Lower-casing the hash keeps a case-only difference
        // from changing the fingerprint.
        val canonical = (listOf(id, version, runtime) + files.map { "${it.path}:${it.sha256.lowercase()}:${it.sizeBytes}" })
            .joinToString("\n")
        MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}

sealed class WeightPackImportResult {
    data class Imported(val manifest: WeightPackManifest) : WeightPackImportResult()
    data class Refused(val reason: String) : WeightPackImportResult()
}

data class WeightPackSelectResult(val recorded: Boolean, val loadSucceeded: Boolean, val status: String)

/** One imported pack on disk; loadSucceeded is true only for the selected pack the runtime loaded. */
data class ExternalWeightPackSlot(
    val manifest: WeightPackManifest,
    val directory: Path,
    val selected: Boolean,
    val loadSucceeded: Boolean,
)

data class ExternalWeightPackSelection(val id: String, val version: String)

object WeightPackVerification {
    /**
     * Exactly 64 hex digits, in either case.
     */
    private val sha256Pattern = Regex("[0-9a-fA-F]{64}")

    /**
     * Reads {"id","version","runtime","display_name"?,"files":[{"path","sha256","size"?}]}. Id and
     * version become directory names, so each must be one safe path segment.
     */
    fun parseManifest(json: String): WeightPackImportResult {
        // A parse exception and a root that is not an object both give the same invalid_manifest
        // refusal.
        val root = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()
            ?: return WeightPackImportResult.Refused("invalid_manifest")
        // Only JSON strings count, so a numeric value such as "version": 2 reads as null and is
        // refused.
        fun text(obj: JsonObject, key: String) = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val id = text(root, "id")
        val version = text(root, "version")
        val runtime = text(root, "runtime")
        // Runtime must not be blank. Id and version only have to pass safeSegment, which also
        // rejects empty strings.
        if (id == null || version == null || runtime.isNullOrBlank() || !safeSegment(id) || !safeSegment(version)) {
            return WeightPackImportResult.Refused("invalid_manifest")
        }
        val entries = (root["files"] as? JsonArray).orEmpty()
        if (entries.isEmpty()) return WeightPackImportResult.Refused("empty_files")
        // map is inline, so each return inside it leaves parseManifest itself, and the first bad
        // entry refuses the whole manifest.
        val files = entries.map { entry ->
            val obj = entry as? JsonObject ?: return WeightPackImportResult.Refused("invalid_manifest")
            val path = text(obj, "path") ?: return WeightPackImportResult.Refused("invalid_manifest")
            val sha = text(obj, "sha256")?.takeIf(sha256Pattern::matches) ?: return WeightPackImportResult.Refused("invalid_manifest")
            // A size that is present but not an integer is refused; an absent size stays null.
            val size = obj["size"]?.let { (it as? JsonPrimitive)?.longOrNull ?: return WeightPackImportResult.Refused("invalid_manifest") }
            if (!safeRelativePath(path)) return WeightPackImportResult.Refused("path_traversal")
            WeightPackFile(path, sha.lowercase(), size)
        }
        // Paths are compared exactly, so "a/b" and "a/B" are both accepted.
        if (files.map { it.path }.toSet().size != files.size) return WeightPackImportResult.Refused("duplicate_path")
        return WeightPackImportResult.Imported(WeightPackManifest(id, version, runtime, text(root, "display_name"), files))
    }

    /** Failure reasons for the listed files read through [open]; empty when every file is present with its hash. */
    fun verifyListedFiles(open: (String) -> InputStream?, manifest: WeightPackManifest): List<String> =
        manifest.files.mapNotNull { file ->
            if (!safeRelativePath(file.path)) return@mapNotNull "path_traversal"
            // An opener that throws and one that returns null both report missing_file.
            val input = runCatching { open(file.path) }.getOrNull() ?: return@mapNotNull "missing_file"
            var size = 0L
            // The wrapper counts the bytes that pass through read(b, off, len) while the hash
            // reads them, so the size is checked in the same pass.
            val hash = sha256Hex(object : java.io.FilterInputStream(input) {
                override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) size += it }
            })
            "hash_mismatch".takeIf { hash != file.sha256.lowercase() || (file.sizeBytes != null && size != file.sizeBytes) }
        }

    /**
     * A relative path of plain segments: no absolute or drive paths, backslashes, empty, "." or
     * "..", or dot-prefixed segments, and never the pack's own manifest.json.
     */
    fun safeRelativePath(path: String): Boolean {
        if (path.isBlank() || path == ExternalWeightPackStore.MANIFEST_FILE) return false
        // "model/w.bin" passes. "../w", "/w" (its first segment is empty), "a//b" and "C:/w" fail.
        return path.split('/').all(::safeSegment)
    }

    /**
     * Also rejects ':', backslashes and control characters, so a segment cannot carry a drive
     * prefix or a hidden name.
     */
    private fun safeSegment(segment: String): Boolean =
        segment.isNotEmpty() && !segment.startsWith(".") && segment.none { it == '/' || it == '\\' || it == ':' || it.isISOControl() }
}
