package com.melvovan.privatefinance.recognition.core

import java.nio.file.Files
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalModelGateTest {
    private val content = "weights".toByteArray()
    private val sha = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
    private val manifest = LocalModelManifest("qwen", "1", listOf(ModelFile("m/model.gguf", content.size.toLong(), sha)), setOf("arm64-v8a"))
    private val catalog = LocalModelCatalog(listOf(manifest))
    private val ready = LocalModelEnvironment(true, true, true, "llama", "1", true)

    @Test
    fun gatePassesOnlyWhenEveryCheckPasses() {
        assertTrue(LocalModelGate.inspect(manifest, ready, catalog).all { it.passed })
        val failing = LocalModelGate.inspect(null, ready.copy(experimentEnabled = false, runtimeAvailable = false), catalog)
        assertEquals(listOf("实验开关", "运行库", "模型清单"), failing.filterNot { it.passed }.map { it.label })
        val unapproved = manifest.copy(version = "2")
        assertFalse(LocalModelGate.inspect(unapproved, ready, catalog).last().passed)
    }

    @Test
    fun verificationChecksEveryFileAgainstAnApprovedManifest() {
        val dir = Files.createTempDirectory("model")
        Files.createDirectories(dir.resolve("m"))
        assertEquals(listOf("missing_file:m/model.gguf"), ModelVerification.verifyDirectory(dir, manifest, catalog))
        Files.write(dir.resolve("m/model.gguf"), "weightz".toByteArray())
        assertEquals(listOf("hash_mismatch:m/model.gguf"), ModelVerification.verifyDirectory(dir, manifest, catalog))
        Files.write(dir.resolve("m/model.gguf"), content)
        assertEquals(emptyList<String>(), ModelVerification.verifyDirectory(dir, manifest, catalog))
        assertEquals(listOf("manifest_not_approved"), ModelVerification.verifyDirectory(dir, manifest, LocalModelCatalog(emptyList())))
    }

    @Test
    fun stagingKeepsAFreeSpaceMargin() {
        assertTrue(ModelStoragePreflight.canStage(1_000, 1_000 + ModelStoragePreflight.MARGIN_BYTES))
        assertFalse(ModelStoragePreflight.canStage(1_000, 999 + ModelStoragePreflight.MARGIN_BYTES))
    }

    @Test
    fun cancellationStopsOnCancelAndOnDeadline() {
        val token = LocalModelCancellation(60_000)
        token.throwIfCancelled()
        NoOpLocalModelRuntime.cancel(token)
        assertTrue(runCatching { token.throwIfCancelled() }.exceptionOrNull() is java.util.concurrent.CancellationException)
        assertTrue(LocalModelCancellation(0).isCancelled)
    }
}
