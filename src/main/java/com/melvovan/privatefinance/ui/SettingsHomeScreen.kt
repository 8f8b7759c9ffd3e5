/*
 * Builds the settings home screen as titled groups of tappable rows. Each row opens its route
 * through vm.navigate. Row summaries are read from view-model state whenever the screen
 * recomposes. A one-time effect asks the view model to refresh template proposals and remote
 * profiles, so those counts can change after the first frame. The debugging group is added only in
 * an experimental build or once developer options are unlocked, and a footer shows the installed
 * version name.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.recognition.android.LocalModelProvider

/**
 * One entry in a group: the visible title, the route string handed to vm.navigate, and the
 * secondary line shown under the title.
 */
private data class SettingsHomeRow(val title: String, val route: String, val summary: String)

@Composable
fun OrganizedSettingsHome(vm: MainViewModel) {
    val context = LocalContext.current
    /**
     * Keyed on context, so the package lookup runs once per context rather than on every
     * recomposition. A null versionName falls back to the fixed label.
     */
    val version = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "未知版本" }
    val ledger by vm.ledgerUi
    val budget by vm.budgetText
    val auto by vm.autoSettings
    val learning by vm.recognitionLearning
    val remote by vm.remoteConfig
    val atmosphere = vm.atmospherePreset.value.label + " · " + vm.surfaceStyle.value.label
    /**
     * Keyed on Unit, so both refreshes run once when the screen enters composition and do not
     * repeat on recomposition.
     */
    LaunchedEffect(Unit) { vm.refreshTemplateProposals(); vm.refreshRemoteProfiles() }
    /**
     * A blank budget shows the not-set label instead of an amount. For example, "1500" becomes
     * "1500 元/月".
     */
    val budgetText = if (budget.isNotBlank()) "$budget 元/月" else "尚未设置"
    /**
     * Only offerable proposals are counted, so the summary matches what can actually be approved.
     */
    val pendingTemplates = vm.templateProposals.value.count { it.isOfferable }
    val configCount = vm.remoteProfiles.value.size
    val groups = buildList {
        add("账本设置" to listOf(
            SettingsHomeRow("账户管理", "accounts", "${ledger.accounts.size} 个账户"),
            SettingsHomeRow("月度预算", "settings/budget", budgetText),
        ))
        // In this group, the blocked count in the rules row adds the recognition-learning memories
        // to the similar-learning memories.
        add("记账与识别" to listOf(
            SettingsHomeRow("自动记账", "auto", if (auto.enabled) "已开启" else "已关闭"),
            SettingsHomeRow("模型与识别", "models",
                when {
                    // Branch order decides the summary. A disabled experiment wins over remote
                    // authorization, and local OCR is reported only when it is both enabled and
                    // available.
                    !vm.recognitionExperimentEnabled.value -> "截图识别已关闭"
                    remote.authorized -> "远程识别已授权"
                    vm.localOcrEnabled.value && vm.localOcrAvailable -> "本地文字识别已开启"
                    else -> "尚未配置识别服务"
                }),
            SettingsHomeRow("规则与屏蔽", "learning", "${learning.rules.size} 条规则 · ${learning.memories.size + vm.similarLearning.value.memories.size} 条屏蔽"),
            SettingsHomeRow("模板候选", "template-learning", "$pendingTemplates 条可批准候选"),
            SettingsHomeRow("模型配置", "remote-profiles", if (configCount == 0) "尚未保存配置" else "已保存 $configCount 份，可切换"),
        ))
        add("数据与应用" to listOf(
            SettingsHomeRow("备份与导出", "settings/backup", if (ledger.backupConfigured) "已配置备份" else "仅保存在本机"),
            SettingsHomeRow("隐私与安全", "settings/privacy", "本机处理与访问控制"),
            SettingsHomeRow("外观", "settings/appearance", atmosphere),
        ))
        if (LocalModelProvider.experimentalBuild || vm.developerOptionsUnlocked.value) add("实验与调试" to listOf(SettingsHomeRow("实验与调试", "lab", "识别回放与采集测试")))
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        groups.forEach { (title, rows) ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FinanceText(title, Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                FinanceGroup(Modifier.fillMaxWidth()) {
                    // The divider flag is false for index 0, so the first row of each group has no
                    // divider above it.
                    rows.forEachIndexed { index, row ->
                        FinanceListRow(
                            title = row.title,
                            modifier = Modifier.clickable { vm.navigate(row.route) },
                            trailing = "›",
                            supporting = row.summary,
                            divider = index > 0,
                        )
                    }
                }
            }
        }
        // Every tap on the footer calls vm.recordVersionTap. Padding is applied after clickable,
        // so the padded area is also tappable.
        FinanceText(
            "私财簿 · $version\n账本留在手机里。",
            Modifier.fillMaxWidth().clickable(onClick = vm::recordVersionTap).padding(PaddingValues(horizontal = 4.dp, vertical = 4.dp)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
