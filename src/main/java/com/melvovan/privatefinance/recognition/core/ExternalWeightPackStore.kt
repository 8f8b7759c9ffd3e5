package com.melvovan.privatefinance.recognition.core

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Comparator
import java.util.concurrent.CancellationException

internal class ExternalWeightPackStore(
    private val modelsRoot: Path,
    private val runtime: LocalModelRuntime,
    private val persistSelection: (ExternalWeightPackSelection?) -> Unit = {},
    private val readSelection: () -> ExternalWeightPackSelection? = { null },
    private val cancellation: () -> LocalModelCancellation = { LocalModelCancellation(30_000L) },
) {
    // Guards every operation that touches the runtime or the slot tree, so load() and unload()
    // calls and publishes never interleave.
    private val lock = Any()

    /** The persisted user selection; read without taking `lock` via [activeSelection]. */
    @Volatile private var selected: ExternalWeightPackSelection? = readSelection()

    /**
     * Whether runtime load() actually succeeded for the currently-selected pack,
     * as opposed to merely having been selected.
     */
    @Volatile private var loadSucceeded: Boolean = false

    /**
     * Short status of the most recent store operation
     * ("loaded" / "selected_runtime_unavailable" / "cancelled_unloaded" / "missing_slot" /
     * "imported" / "unloaded" / "deleted" / an integrity failure reason); "" until one has run.
     */
    @Volatile
    var lastStatus: String = ""
        private set

    /**
     * Only scans on-disk directories for `{modelsRoot}/{id}/{version}/manifest.json`; [ExternalWeightPackSlot.loadSucceeded]
     * reflects the runtime-load state, never just "file exists on disk".
     */
    fun list(): List<ExternalWeightPackSlot> = synchronized(lock) {
        scanSlots().map { slot ->
            val isSelected = selected?.let { it.id == slot.manifest.id && it.version == slot.manifest.version } ?: false
            // loaded can be true for at most the one selected slot.
            slot.copy(selected = isSelected, loadSucceeded = isSelected && loadSucceeded)
        }.sortedWith(compareBy({ it.manifest.id }, { it.manifest.version }))
    }

    /**
     * Validates the manifest and the listed files read through [open] and atomically publishes
     * them. A failed validation leaves the published slot untouched; a successful publish of the
     * same (id, version) replaces it.
     */
    fun importFrom(open: (String) -> InputStream?): WeightPackImportResult = synchronized(lock) {
        // The exact bytes that were parsed are kept, so the published manifest is byte-identical
        // to the verified one rather than a re-serialization.
        val manifestBytes = open(MANIFEST_FILE)?.use { it.readBytes() }
            ?: return WeightPackImportResult.Refused("missing_manifest")
        val manifest = when (val parsed = WeightPackVerification.parseManifest(String(manifestBytes, Charsets.UTF_8))) {
            is WeightPackImportResult.Imported -> parsed.manifest
            is WeightPackImportResult.Refused -> return parsed
        }
        // This first pass checks the source; publish() checks the staged copy again after writing.
        WeightPackVerification.verifyListedFiles(open, manifest).firstOrNull()?.let { failure ->
            return WeightPackImportResult.Refused(failure)
        }
        // Every publish failure, including "hash_mismatch" or "path_traversal", is reported as
        // "import_failed", and lastStatus is left as it was.
        runCatching { publish(manifest, manifestBytes, open) }.fold(
            onSuccess = {
                lastStatus = "imported"
                WeightPackImportResult.Imported(manifest)
            },
            onFailure = { WeightPackImportResult.Refused("import_failed") },
        )
    }

    /**
     * Unload-first contract: [LocalModelRuntime.unload] always runs before any load() attempt
     * for a newly-selected pack. If the target pack's on-disk files no longer match its manifest,
     * the pack stays selected but not-loaded and the failure reason is recorded in [lastStatus].
     * A [CancellationException] during load unloads the runtime again and is rethrown.
     */
    fun select(id: String, version: String): WeightPackSelectResult = synchronized(lock) {
        // The runtime is unloaded before the slot lookup, so even a missing_slot result leaves
        // nothing loaded.
        runtime.unload()
        loadSucceeded = false
        val slot = scanSlots().firstOrNull { it.manifest.id == id && it.manifest.version == version }
        if (slot == null) {
            // Only a stale record for this same pair is cleared; asking for some other missing
            // pack keeps the current selection, though the runtime is already unloaded.
            if (selected?.id == id && selected?.version == version) {
                // The selected slot is gone: clear the stale selection record.
                selected = null
                persistSelection(null)
            }
            lastStatus = "missing_slot"
            return@synchronized WeightPackSelectResult(false, false, lastStatus)
        }
        // The selection is persisted before the integrity check, which is why a pack with
        // mismatched files stays selected but not loaded.
        selected = ExternalWeightPackSelection(id, version)
        persistSelection(selected)

        val integrityFailure = WeightPackVerification.verifyListedFiles(
            { relative ->
                val target = runCatching { resolveSafe(slot.directory, relative) }.getOrNull()
                if (target != null && Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                    Files.newInputStream(target, LinkOption.NOFOLLOW_LINKS)
                } else {
                    null
                }
            },
            slot.manifest,
        ).firstOrNull()
        if (integrityFailure != null) {
            lastStatus = integrityFailure
            return@synchronized WeightPackSelectResult(true, false, lastStatus)
        }

        val token = cancellation()
        try {
            // An already-cancelled token stops here, before load() starts.
            token.throwIfCancelled()
            val loadResult = runtime.load(slot.directory, slot.manifest, token)
            // loaded only ever follows load()'s own result, never the mere presence of files.
            loadSucceeded = loadResult
            lastStatus = if (loadResult) "loaded" else "selected_runtime_unavailable"
        } catch (cancelled: CancellationException) {
            runtime.unload()
            loadSucceeded = false
            lastStatus = "cancelled_unloaded"
            throw cancelled
        }
        WeightPackSelectResult(true, loadSucceeded, lastStatus)
    }

    /**
     * Explicit "cancel/unload current external pack" control: unconditionally calls
     * [LocalModelRuntime.unload] and clears the persisted active selection.
     */
    fun unloadActive() = synchronized(lock) {
        runtime.unload()
        loadSucceeded = false
        selected = null
        persistSelection(null)
        lastStatus = "unloaded"
    }

    /**
     * Removes an on-disk slot. Deletes the version directory only, plus its now-empty id
     * directory if nothing else versioned remains. If the deleted slot was currently selected,
     * it is also unloaded first and the selection persisted as cleared.
     * Returns `true` if the slot existed and was deleted, `false` otherwise (never
     * touches directories outside this store's [modelsRoot]).
     */
    fun delete(id: String, version: String): Boolean = synchronized(lock) {
        val slot = scanSlots().firstOrNull { it.manifest.id == id && it.manifest.version == version }
            ?: return@synchronized false
        if (selected?.id == id && selected?.version == version) {
            runtime.unload()
            loadSucceeded = false
            selected = null
            persistSelection(null)
        }
        removeTree(slot.directory.toAbsolutePath().normalize())
        val parent = slot.directory.parent
        // The id directory is removed only when no other version remains, and a failure there does
        // not change the result.
        if (parent != null && Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS) && isEmptyDirectory(parent)) {
            runCatching { Files.delete(parent) }
        }
        lastStatus = "deleted"
        true
    }

    /**
     * Attempts to load whichever slot this store persisted as the user's active pack, through
     * [select]. Fails closed: a load()/integrity failure leaves the pack not-loaded rather than
     * falling back to some other pack. Any exception from [select] is swallowed.
     */
    fun restoreSelection(): Unit = synchronized(lock) {
        // Held across the check and select() (the lock is reentrant), so a concurrent select or
        // re-import cannot change the selection or move the slot aside in between.
        val active = selected ?: return@synchronized
        // No matching slot anymore (deleted or never re-imported after a reset): drop the ghost
        // selection instead of recording a "missing_slot" failure via select().
        if (scanSlots().none { it.manifest.id == active.id && it.manifest.version == active.version }) {
            selected = null
            persistSelection(null)
            return@synchronized
        }
        runCatching { select(active.id, active.version) }
    }

    /** The currently-selected pack's [id, version] pair, regardless of loaded state, or null. */
    fun activeSelection(): ExternalWeightPackSelection? = selected

    private fun publish(
        manifest: WeightPackManifest,
        manifestBytes: ByteArray,
        open: (String) -> InputStream?,
    ) {
        val stagingRoot = modelsRoot.resolve(STAGING_DIR)
        ensureDirectory(stagingRoot)
        // The nanoTime suffix keeps repeated imports of the same id and version from reusing a
        // staging directory left by an earlier failed attempt.
        val staging = stagingRoot.resolve("${manifest.id}-${manifest.version}-${System.nanoTime()}")
        try {
            ensureDirectory(staging)
            Files.write(
                staging.resolve(MANIFEST_FILE),
                manifestBytes,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            )
            for (fileEntry in manifest.files) {
                val destination = resolveSafe(staging, fileEntry.path)
                // Nested manifest paths need their parent created first, for example
                // "weights/a.bin" needs staging/weights.
                ensureDirectory(destination.parent)
                open(fileEntry.path).use { input ->
                    require(input != null) { "missing_file" }
                    Files.newOutputStream(
                        destination,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS,
                    ).use { output -> input.copyTo(output) }
                }
            }
            // Second-pass integrity check against what actually landed on disk, not what open() promised.
            require(
                WeightPackVerification.verifyListedFiles(
                    { relative ->
                        val target = resolveSafe(staging, relative)
                        if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                            Files.newInputStream(target, LinkOption.NOFOLLOW_LINKS)
                        } else {
                            null
                        }
                    },
                    manifest,
                ).isEmpty(),
            ) { "hash_mismatch" }

            publishAtomically(staging, slotDirectory(manifest.id, manifest.version))
        } catch (error: Exception) {
            // Cleanup errors are swallowed so the original failure is the one rethrown.
            runCatching { if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) removeTree(staging) }
            throw error
        }
    }

    /**
     * Moves [staging] to [target] in one atomic step, replacing an existing [target] on a
     * re-import. An existing [target] is first renamed aside (still atomic) and only removed
     * once the new tree is in place; if that second move fails, the previous tree is moved back
     * so the slot is never left without a published pack. Imports run under the same [lock],
     * so the rename-aside path cannot collide with a concurrent import.
     */
    private fun publishAtomically(staging: Path, target: Path) {
        ensureDirectory(target.parent)
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            // ATOMIC_MOVE makes the move fail rather than fall back to copying, so the target
            // never holds a partial tree.
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE)
            return
        }
        // The aside copy is placed next to the staging directory, so it sits under the
        // dot-prefixed staging root that scanSlots skips and is never listed as a slot while both
        // trees exist.
        val outgoing = staging.resolveSibling("${target.fileName}.outgoing-${System.nanoTime()}")
        Files.move(target, outgoing, StandardCopyOption.ATOMIC_MOVE)
        try {
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (error: Exception) {
            // Restores the old tree only when nothing occupies the target, so a failed second move
            // never overwrites whatever did land there.
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                runCatching { Files.move(outgoing, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
            }
            throw error
        }
        // The previous tree is deleted only once the new one is in place.
        removeTree(outgoing)
    }

    private fun scanSlots(): List<ExternalWeightPackSlot> {
        if (!Files.isDirectory(modelsRoot, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        val slots = mutableListOf<ExternalWeightPackSlot>()
        Files.list(modelsRoot).use { idDirs ->
            idDirs.filter {
                // Dot-prefixed names are skipped so the staging root and anything inside it are
                // never read as pack ids.
                Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) && !it.fileName.toString().startsWith(".")
            }.forEach { idDir ->
                Files.list(idDir).use { versionDirs ->
                    versionDirs.filter {
                        Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) && !it.fileName.toString().startsWith(".")
                    }.forEach { versionDir ->
                        readSlot(versionDir)?.let { slots += it }
                    }
                }
            }
        }
        // Same id+version published twice with conflicting fingerprints is a corrupted state, not a
        // legitimate update: keep neither rather than load an ambiguous pack.
        return slots
            .groupBy { it.manifest.id to it.manifest.version }
            .mapNotNull { (_, group) ->
                if (group.map { it.manifest.fingerprint }.distinct().size > 1) null else group.first()
            }
    }

    private fun readSlot(directory: Path): ExternalWeightPackSlot? {
        val manifestFile = directory.resolve(MANIFEST_FILE)
        if (!Files.isRegularFile(manifestFile, LinkOption.NOFOLLOW_LINKS)) return null
        val manifestResult = WeightPackVerification.parseManifest(String(Files.readAllBytes(manifestFile), Charsets.UTF_8))
        val manifest = (manifestResult as? WeightPackImportResult.Imported)?.manifest ?: return null
        // Directory name must agree with the manifest, or a tampered/renamed directory could
        // silently appear under a different id/version than the files were verified against.
        if (directory.fileName.toString() != manifest.version || directory.parent?.fileName?.toString() != manifest.id) return null
        // Catch obviously-missing files at scan time so a partially corrupted slot isn't listed as loadable.
        val allPresent = manifest.files.all { file ->
            val target = runCatching { resolveSafe(directory, file.path) }.getOrNull()
            target != null && Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
        }
        if (!allPresent) return null
        // selected and loaded start false here; list() fills them in under the lock.
        return ExternalWeightPackSlot(
            manifest,
            directory.toAbsolutePath().normalize(),
            false,
            false,
        )
    }

    private fun slotDirectory(id: String, version: String): Path = modelsRoot.resolve(id).resolve(version)

    private fun resolveSafe(root: Path, relative: String): Path {
        require(WeightPackVerification.safeRelativePath(relative)) { "path_traversal" }
        val base = root.toAbsolutePath().normalize()
        val resolved = base.resolve(relative).normalize()
        // Normalizing first makes a path such as "x/../../y" resolve outside the base, where it is
        // refused.
        require(resolved.startsWith(base)) { "path_traversal" }
        return resolved
    }

    private fun ensureDirectory(path: Path?) {
        require(path != null)
        val absolute = path.toAbsolutePath().normalize()
        // Directory creation is confined to modelsRoot, so a manifest-derived path cannot create
        // folders elsewhere.
        require(absolute.startsWith(modelsRoot.toAbsolutePath().normalize()) || absolute == modelsRoot.toAbsolutePath().normalize()) {
            "path_outside_models"
        }
        Files.createDirectories(absolute)
        require(Files.isDirectory(absolute, LinkOption.NOFOLLOW_LINKS)) { "invalid_directory" }
    }

    private fun removeTree(path: Path) {
        val absolute = path.toAbsolutePath().normalize()
        val root = modelsRoot.toAbsolutePath().normalize()
        // Deletion outside modelsRoot is refused before anything is walked.
        require(absolute.startsWith(root)) { "path_outside_models" }
        if (!Files.exists(absolute, LinkOption.NOFOLLOW_LINKS)) return
        // Reverse path order puts each child before its parent, for example "a/b/c" before "a/b"
        // before "a", so every directory is already empty when it is deleted.
        Files.walk(absolute).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach { entry ->
                require(entry.toAbsolutePath().normalize().startsWith(root))
                Files.deleteIfExists(entry)
            }
        }
    }

    // True only when the listing yields no entry at all, hidden ones included.
    private fun isEmptyDirectory(path: Path): Boolean = Files.list(path).use { it.findFirst().isEmpty }

    companion object {
        const val MANIFEST_FILE = "manifest.json"
        const val STAGING_DIR = ".staging"

        /**
         * An [open] source over a directory, reading files from disk only when they are
         * requested; unsafe, escaping or missing paths yield null.
         */
        fun directorySource(root: Path): (String) -> InputStream? = { relative ->
            relative.takeIf { it == MANIFEST_FILE || WeightPackVerification.safeRelativePath(it) }
                ?.let { name ->
                    val base = root.toAbsolutePath().normalize()
                    val resolved = base.resolve(name).normalize()
                    if (resolved.startsWith(base) && Files.isRegularFile(resolved, LinkOption.NOFOLLOW_LINKS)) {
                        Files.newInputStream(resolved, LinkOption.NOFOLLOW_LINKS)
                    } else {
                        null
                    }
                }
        }
    }
}
