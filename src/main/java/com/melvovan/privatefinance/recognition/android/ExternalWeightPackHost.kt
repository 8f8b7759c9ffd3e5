/*
 * Keeps one process-wide ExternalWeightPackStore and publishes an immutable
 * ExternalWeightPackSnapshot of its slots for the UI. Every method that changes the store is
 * synchronized and ends with refreshLocked, so the snapshot is rebuilt after each import, select,
 * unload or delete. Readers call snapshot() or hasLoadedRuntime() without taking the lock. Until
 * bind or attach runs, and again after reset, there is no store: imports and selections return a
 * not-ready message, and the snapshot lists no packs.
 */
package com.melvovan.privatefinance.recognition.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melvovan.privatefinance.recognition.core.ExternalWeightPackStore
import com.melvovan.privatefinance.recognition.core.LocalModelRuntime
import com.melvovan.privatefinance.recognition.core.WeightPackImportResult
import com.melvovan.privatefinance.security.SecureSettings
import java.io.InputStream
import java.nio.file.Path

object ExternalWeightPackHost {
    @Volatile
    private var store: ExternalWeightPackStore? = null

    /**
     * Volatile because snapshot() and hasLoadedRuntime() read this field without the lock, so each
     * rebuilt snapshot must be visible to those callers.
     */
    @Volatile
    private var snapshot = ExternalWeightPackSnapshot(supported = true)

    val supported: Boolean = true

    @Synchronized
    fun attach(
        modelsRoot: Path,
        settings: SecureSettings,
        runtime: LocalModelRuntime,
    ) = bind(modelsRoot, ExperimentalExternalWeightPackSettings(settings), runtime)

    @Synchronized
    fun bind(
        modelsRoot: Path,
        settings: ExperimentalExternalWeightPackSettings,
        runtime: LocalModelRuntime,
    ) {
        val next =
            ExternalWeightPackStore(
                modelsRoot = modelsRoot,
                runtime = runtime,
                persistSelection = settings::save,
                readSelection = settings::load,
            )
        // The store is assigned before restoreSelection and refreshLocked, so the first snapshot
        // reflects whatever restoreSelection changed.
        store = next
        next.restoreSelection()
        refreshLocked()
    }

    @Synchronized
    fun reset() {
        // Once the store is null, delete reports that no slot was found and unload does nothing.
        store = null
        snapshot = ExternalWeightPackSnapshot(supported = true)
    }

    fun snapshot(): ExternalWeightPackSnapshot = snapshot

    /**
     * Needs a pack that is both selected and loaded. It reads the published snapshot, so it only
     * sees what the last refresh captured.
     */
    fun hasLoadedRuntime(): Boolean = snapshot.packs.any { it.selected && it.loadSucceeded }

    @Synchronized
    fun importFromDirectory(open: (String) -> InputStream?): String {
        val current = store ?: return "导入器未就绪"
        val result = current.importFrom(open)
        val message =
            when (result) {
                is WeightPackImportResult.Imported -> {
                    "已导入 ${result.manifest.id} ${result.manifest.version}。可再导入其他包，点选后才会尝试加载。"
                }

                is WeightPackImportResult.Refused -> refusedMessage(result.reason)
            }
        // The snapshot is refreshed on refusal too, so lastStatus picks up the store's latest
        // status.
        refreshLocked()
        return message
    }

    /**
     * This method is not synchronized, so the permission call runs outside the lock. Only
     * importFromDirectory takes it.
     */
    fun importFromTree(
        context: Context,
        treeUri: Uri,
    ): String {
        // Persisting read access is best effort; the import proceeds either way.
        runCatching {
            context.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return importFromDirectory(DocumentTreeWeightPacks.source(context, treeUri))
    }

    @Synchronized
    fun select(
        id: String,
        version: String,
    ): String {
        val current = store ?: return "导入器未就绪"
        // runCatching catches any throwable from select, including cancellation. Instead of
        // rethrowing, the method refreshes and returns a fixed message.
        val attempt = runCatching { current.select(id, version) }
        attempt.onFailure {
            refreshLocked()
            return "加载已取消或超时，已卸载上一运行时。"
        }
        val result = attempt.getOrThrow()
        refreshLocked()
        // The order of the branches matters: an unrecorded slot never reports load status. For
        // example, recorded=true, loadSucceeded=false and status "hash_mismatch" reaches the
        // fourth branch.
        return when {
            !result.recorded -> "没有找到该权重槽，未加载。"
            result.loadSucceeded -> "已选用 $id $version。"
            result.status == "selected_runtime_unavailable" -> "已导入并选用 $id $version，但运行时未能加载该权重包。"
            result.status == "hash_mismatch" -> "该槽文件与清单哈希不一致，已记录选用但未加载。"
            else -> "已选用 $id $version，但未能加载（${result.status}）。"
        }
    }

    @Synchronized
    fun unload(): String {
        store?.unloadActive()
        refreshLocked()
        return "已卸载当前选用。"
    }

    @Synchronized
    fun delete(
        id: String,
        version: String,
    ): String {
        // A missing store and a false result from delete both leave removed false.
        val removed = store?.delete(id, version) == true
        refreshLocked()
        return if (removed) "已删除 $id $version，其他槽位保留。" else "没有找到要删除的槽位。"
    }

    /**
     * Called only from synchronized methods. A null store yields an empty pack list and an empty
     * lastStatus.
     */
    private fun refreshLocked() {
        val current = store
        val packs =
            current?.list()?.map { slot ->
                ExternalWeightPackSlotView(
                    id = slot.manifest.id,
                    version = slot.manifest.version,
                    runtime = slot.manifest.runtime,
                    displayName = slot.manifest.displayName,
                    selected = slot.selected,
                    loadSucceeded = slot.loadSucceeded,
                )
            }.orEmpty()
        snapshot =
            ExternalWeightPackSnapshot(
                supported = true,
                packs = packs,
                lastStatus = current?.lastStatus.orEmpty(),
            )
    }

    /**
     * Refusal codes that are not listed fall through to a generic message that includes the raw
     * reason.
     */
    private fun refusedMessage(reason: String): String =
        when (reason) {
            "missing_manifest" -> "所选目录没有 manifest.json，无法确认权重文件名和哈希，未导入。请选择权重包根目录。"
            "hash_mismatch" -> "文件哈希与该目录自己的 manifest.json 不一致，未导入。"
            "missing_file" -> "清单列出的文件缺失，未导入。"
            "duplicate_id_hash_collision" -> "清单中存在重复路径且哈希冲突，未导入。"
            "duplicate_path" -> "清单中存在重复路径且哈希冲突，未导入。"
            "path_traversal" -> "清单含有越界或绝对路径，未导入。"
            "empty_files" -> "manifest.json 没有 files，未导入。"
            else -> "清单无效，未导入（$reason）。"
        }
}
