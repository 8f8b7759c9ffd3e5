/*
 * Checks that the on-device model gate inspects a manifest, an environment and an approved
 * catalog. Each check in the list it returns carries a label and a pass flag, and the gate passes
 * only when every check does.
 */
package com.melvovan.privatefinance.recognition.core

import org.junit.Assert.*
import org.junit.Test

class LocalModelGateTest {
    private val manifest = LocalModelManifest("qwen", "1", listOf(ModelFile("m/model.gguf", 7, "ab")), setOf("arm64-v8a"))
    private val catalog = LocalModelCatalog(listOf(manifest))
    private val ready = LocalModelEnvironment(true, true, true, "llama", "1", true)

    @Test
    fun gatePassesOnlyWhenEveryCheckPasses() {
        assertTrue(LocalModelGate.inspect(manifest, ready, catalog).all { it.passed })
        val failing = LocalModelGate.inspect(null, ready.copy(experimentEnabled = false, runtimeAvailable = false), catalog)
        // Disabling the experiment, removing the runtime and passing no manifest fail the
        // experiment switch, runtime library and model manifest checks, in that order.
        assertEquals(listOf("实验开关", "运行库", "模型清单"), failing.filterNot { it.passed }.map { it.label })
        val unapproved = manifest.copy(version = "2")
        // A version missing from the catalog fails the last check.
        assertFalse(LocalModelGate.inspect(unapproved, ready, catalog).last().passed)
    }
}
