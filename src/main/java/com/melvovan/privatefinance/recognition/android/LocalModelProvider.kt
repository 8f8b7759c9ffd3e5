/*
 * Holds one process-wide local model runtime, a no-op runtime until initialize swaps in a
 * LlamaCppVlmRuntime. Availability and its message follow whichever runtime is active, so reads
 * before initialize see the no-op runtime. inspect joins the shipped download catalog with the
 * build flag, caller toggles and runtime details, and hands them to LocalModelGate for checks.
 */
package com.melvovan.privatefinance.recognition.android

import android.content.Context
import com.melvovan.privatefinance.recognition.core.LocalModelCatalog
import com.melvovan.privatefinance.recognition.core.LocalModelEnvironment
import com.melvovan.privatefinance.recognition.core.LocalModelGate
import com.melvovan.privatefinance.recognition.core.LocalModelGateCheck
import com.melvovan.privatefinance.recognition.core.LocalModelRuntime
import com.melvovan.privatefinance.recognition.core.NoOpLocalModelRuntime

/**
 * 本地图文模型的入口：检查可用性、列出内置下载目录并持有当前运行时。
 */
object LocalModelProvider {
    val experimentalBuild: Boolean = true

    /** 手动导入路径始终可用。 */
    val supportsExternalImport: Boolean = true

    @Volatile private var initialized = false
    /**
     * Volatile, so readers outside the synchronized initialize see the swapped runtime.
     */
    @Volatile private var activeRuntime: LocalModelRuntime = NoOpLocalModelRuntime

    val available: Boolean
        get() = activeRuntime.isAvailable

    /**
     * Strings say: import and select a hash-verified weight pack when available, otherwise the
     * on-device runtime library is unavailable.
     */
    val unavailableReason: String
        get() = if (available) {
            "请先导入并选用经过哈希校验的 Qwen2.5-VL 权重包。"
        } else {
            "端侧运行库不可用。"
        }

    val runtime: LocalModelRuntime get() = activeRuntime
    val shippedCatalogEmpty: Boolean get() = ShippedModelDownloads.entries.isEmpty()

    /** 返回内置下载目录中各模型的 ID。 */
    fun downloadableModels(): List<String> = ShippedModelDownloads.entries.map { it.manifest.id }

    /**
     * Always throws with the current unavailableReason; the Nothing type lets callers use it as an
     * expression.
     */
    fun requireAvailable(): Nothing = throw IllegalStateException(unavailableReason)

    fun inspect(experimentEnabled: Boolean, modelEnabled: Boolean): List<LocalModelGateCheck> {
        val downloadables = ShippedModelDownloads.entries.map { it.manifest }
        val catalog = LocalModelCatalog(downloadables)
        // Non-null only when exactly one shipped download exists; with zero or several it is null,
        // while catalog still lists them all.
        val manifest = ShippedModelDownloads.entries.singleOrNull()?.manifest
        return LocalModelGate.inspect(
            manifest,
            LocalModelEnvironment(
                experimentalBuild,
                experimentEnabled,
                modelEnabled,
                runtime.runtimeId,
                runtime.runtimeVersion,
                runtime.isAvailable,
            ),
            catalog,
        )
    }

    @Synchronized
    fun initialize(context: Context) {
        // Later calls return early, so the first runtime stays; synchronized keeps two threads
        // from both building one.
        if (initialized) return
        // The application context keeps the runtime from holding on to a shorter-lived context.
        activeRuntime = LlamaCppVlmRuntime(context.applicationContext)
        initialized = true
    }
}
