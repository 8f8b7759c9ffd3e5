/*
 * Tests the store that imports external model weight packs from a directory, verifies each listed
 * file against its manifest, and loads the selected pack into a runtime. A fake runtime records
 * which manifest ids it loads, so the test can see that selecting a pack triggers a load. The pack
 * builder writes one weights file whose SHA-256 is computed here. Good packs therefore verify, and
 * altered manifests are refused with a named reason.
 */
package com.melvovan.privatefinance.recognition.core

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test

class ExternalWeightPackStoreTest {
    private val weights = "vision weights".toByteArray()
    /**
     * Lowercase hex SHA-256 of the weights, two digits per byte, which is the format the
     * manifest's sha256 field carries.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(weights).joinToString("") { "%02x".format(it) }

    private class FakeRuntime : LocalModelRuntime {
        val loaded = mutableListOf<String>()
        override val isAvailable = true
        override val runtimeId = "fake"
        override val runtimeVersion = "1"
        /**
         * Records each loaded manifest id and returns the result of the list add.
         */
        override fun load(directory: Path, manifest: WeightPackManifest, cancellation: LocalModelCancellation) = loaded.add(manifest.id)
        override fun unload() = Unit
        override fun cancel(cancellation: LocalModelCancellation) = Unit
        /**
         * Throws if called, because these tests never run a review.
         */
        override fun reviewTransaction(
            input: RecognitionInput,
            missingFields: List<String>,
            cancellation: LocalModelCancellation,
            onProgress: (LocalVisionRunStage) -> Unit,
        ) = error("unused")
    }

    // The display name is written as the single byte 0xFF (see source()), which is no valid UTF-8.
    private fun manifest(path: String = "w/model.bin", hash: String = sha) =
        """{"id":"qwen","version":"1","runtime":"llama","display_name":"${"\u00ff"}","files":[{"path":"$path","sha256":"$hash","size":${weights.size}}]}"""

    private fun source(manifest: String): Path = Files.createTempDirectory("pack").also { dir ->
        Files.write(dir.resolve("manifest.json"), manifest.toByteArray(Charsets.ISO_8859_1))
        // The weights are written at w/model.bin, the manifest's default path, so path, hash and
        // size agree.
        Files.createDirectories(dir.resolve("w"))
        Files.write(dir.resolve("w/model.bin"), weights)
    }

    @Test
    fun importsAVerifiedPackAndLoadsItWhenSelected() {
        val runtime = FakeRuntime()
        var persisted: ExternalWeightPackSelection? = null
        // The persistSelection callback captures whatever selection the store saves.
        val store = ExternalWeightPackStore(Files.createTempDirectory("models"), runtime, persistSelection = { persisted = it })
        val imported = store.importFrom(ExternalWeightPackStore.directorySource(source(manifest())))
        assertEquals("qwen", (imported as WeightPackImportResult.Imported).manifest.id)
        // Selecting the imported id and version returns a result equal to (true, true, "loaded").
        assertEquals(WeightPackSelectResult(true, true, "loaded"), store.select("qwen", "1"))
        assertEquals(ExternalWeightPackSelection("qwen", "1"), persisted)
        // The one listed slot is both selected and loaded.
        assertEquals(listOf(true to true), store.list().map { it.selected to it.loadSucceeded })
        // Selection loaded that pack exactly once.
        assertEquals(listOf("qwen"), runtime.loaded)
    }

    @Test
    fun refusesTamperedAndUnsafePacks() {
        val store = ExternalWeightPackStore(Files.createTempDirectory("models"), FakeRuntime())
        fun refusal(manifest: String) =
            (store.importFrom(ExternalWeightPackStore.directorySource(source(manifest))) as WeightPackImportResult.Refused).reason
        // A hash of the right length that does not match the file's bytes.
        assertEquals("hash_mismatch", refusal(manifest(hash = "0".repeat(64))))
        // A file path that climbs out of the pack directory with "..".
        assertEquals("path_traversal", refusal(manifest(path = "../escape.bin")))
        // Replacing the closing "]}" with a comma turns the end of the files array into a
        // separator. A second entry with the same path is then appended, and the store refuses it
        // as a duplicate path.
        assertEquals("duplicate_path", refusal(manifest().replace("]}", ",") + """{"path":"w/model.bin","sha256":"$sha"}]}"""))
        // An id containing ".." is refused as an invalid manifest rather than as path traversal.
        assertEquals("invalid_manifest", refusal("""{"id":"../x","version":"1","runtime":"llama","files":[]}"""))
        // Refused imports leave no slot behind.
        assertEquals(emptyList<ExternalWeightPackSlot>(), store.list())
    }
}
