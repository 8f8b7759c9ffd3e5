/*
 * Renders the external weight pack settings section: import, select, delete and unload actions,
 * all reading pack state from the view model and handing every user action back to it. A directory
 * picker passes the chosen tree URI to the import call, and the pack list below is drawn from
 * externalWeightPacks whenever this composable runs. Each pack is addressed by its id and version
 * pair, so that pair is what select and delete act on.
 */
package com.melvovan.privatefinance.recognition.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.ui.FinanceButton
import com.melvovan.privatefinance.ui.FinancePanel
import com.melvovan.privatefinance.ui.FinanceText

@Composable
internal fun ExternalWeightPackSection(vm: MainViewModel) {
    val state = vm.externalWeightPacks.value
    // A cancelled picker returns null, which is ignored so that no import starts.
    val directoryPicker = rememberLauncherForActivityResult(
        contract = PersistableOpenDocumentTree(),
    ) { treeUri ->
        if (treeUri != null) vm.importExternalWeightPack(treeUri)
    }

    FinanceText(text = "外部权重包（实验手测）", style = MaterialTheme.typography.titleMedium)
    FinanceText(
        text = "导入目录需包含 manifest.json、Qwen2.5-VL-3B-Instruct-Q4_K_M.gguf 和 mmproj-Qwen2.5-VL-3B-Instruct-Q8_0.gguf，清单中的每个文件都会先校验哈希。权重只复制到应用私有 files/models/<id>/<version>/。点选后才加载；切换或清除会先卸载上一运行时。端侧结果只进入待核对，不会写账本。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    FinanceButton(
        text = "导入权重目录",
        onClick = { directoryPicker.launch(null) },
        modifier = Modifier.fillMaxWidth(),
        selected = false,
    )

    // With no packs, this hint is shown. The forEach below then draws nothing, and the unload
    // button stays hidden.
    if (state.packs.isEmpty()) {
        FinanceText("还没有导入任何权重包。请选择一个包含 manifest.json 的目录。")
    }

    state.packs.forEach { pack ->
        FinancePanel(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { vm.selectExternalWeightPack(pack.id, pack.version) },
        ) {
            // The display name becomes a prefix, so "A" gives "A · id …". A null name gives an
            // empty prefix.
            val packTitle = pack.displayName?.let { "$it · " }.orEmpty()
            FinanceText(text = "${packTitle}id ${pack.id} · 版本 ${pack.version} · 运行时 ${pack.runtime}")
            // Load status is only shown for the selected pack. Selected with loadSucceeded false
            // means it was imported but its runtime did not load.
            if (pack.selected) {
                FinanceText(
                    text = if (pack.loadSucceeded) "已选用。运行时已加载。" else "已导入并选用，但该权重包没有加载成功。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FinanceButton(
                    text = "选用",
                    onClick = { vm.selectExternalWeightPack(pack.id, pack.version) },
                    modifier = Modifier.weight(1f),
                    selected = pack.selected,
                    destructive = false,
                )
                FinanceButton(
                    text = "删除此槽",
                    onClick = { vm.deleteExternalWeightPack(pack.id, pack.version) },
                    modifier = Modifier.weight(1f),
                    selected = false,
                    destructive = true,
                )
            }
        }
    }

    // The unload button only appears while at least one pack is selected.
    if (state.packs.any { it.selected }) {
        FinanceButton(
            text = "卸载当前选用",
            onClick = vm::unloadExternalWeightPack,
            modifier = Modifier.fillMaxWidth(),
            selected = false,
        )
    }
}
