/*
 * Shows the saved remote model profiles as a list where the active one is marked and any other can
 * be tapped to switch to it, plus a separate list for deleting profiles that are not active.
 * RemoteProfilesPane reads the profiles, the active id and per-profile key status from
 * MainViewModel and passes them down with its select and remove methods. RemoteProfilesScreen
 * holds no state and draws only from its parameters, and captionOf builds each row's caption.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.recognition.android.RemoteModelProfile

// 把已保存的多份模型配置收成一个列表：每份展示显示名、端点、模型、是否已
// 存了密钥，一眼区分“正在用”的那一份和能切换的另几份。
@Composable
fun RemoteProfilesScreen(
    profiles: List<RemoteModelProfile>,
    activeId: String?,
    hasKey: (String) -> Boolean,
    onSelect: (String) -> Unit,
    onRemove: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        FinanceText(
            "模型配置",
            modifier = Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (profiles.isEmpty()) {
            FinanceGroup(modifier = Modifier.fillMaxWidth()) {
                FinanceListRow(
                    title = "还没有模型配置",
                    caption = "点底部「新增」填写一份配置，之后很多时候只需切换，不用反复填写。",
                )
            }
            // Leaving the Column lambda early shows only the header and the placeholder, skipping
            // the note and the delete group.
            return@Column
        }
        FinanceGroup(modifier = Modifier.fillMaxWidth()) {
            profiles.forEachIndexed { index, profile ->
                val isActive = profile.id == activeId
                // The first row gets no divider, and tapping the active row does nothing, so
                // onSelect fires only for a different profile.
                FinanceListRow(
                    title = profile.displayName(),
                    meta = if (isActive) "使用中" else "点击切换",
                    caption = captionOf(profile, hasKey(profile.id)),
                    showDivider = index > 0,
                    modifier = Modifier.clickable { if (!isActive) onSelect(profile.id) },
                )
            }
        }
        // 客观状态说明：切换不改任何外发授权。
        FinanceText(
            "切换只改变调用哪一份配置，不会改变任何外发授权；密钥按配置分别保存。",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // 只有非当前使用中的配置可以删除。
        val removable = profiles.filterNot { it.id == activeId }
        // With a single profile that is also active, removable is empty, so no delete group is
        // drawn and the active profile cannot be removed here.
        if (removable.isNotEmpty()) {
            FinanceGroup(modifier = Modifier.fillMaxWidth()) {
                // The index counts within removable, so dividers follow the delete list and not
                // the profiles' positions above.
                removable.forEachIndexed { index, profile ->
                    FinanceListRow(
                        title = "删除 ${profile.displayName()}",
                        caption = "同时清除这份配置保存的密钥",
                        destructive = true,
                        showDivider = index > 0,
                        modifier = Modifier.clickable { onRemove(profile.id) },
                    )
                }
            }
        }
    }
}

// 接真状态源（MainViewModel）的 composable：进入页面时刷新配置列表，
// 再逐份查询是否已保存密钥。
@Composable
fun RemoteProfilesPane(viewModel: MainViewModel) {
    // With the Unit key, the refresh runs once when the pane enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshRemoteProfiles() }
    val profiles = viewModel.remoteProfiles.value
    // The key lookups are redone only when profiles differs from the last value, so a key change
    // alone leaves this map as it was.
    val hasKey = remember(profiles) {
        profiles.associate { it.id to viewModel.hasRemoteKey(it.id) }
    }
    // Ids missing from the map count as having no key.
    RemoteProfilesScreen(
        profiles = profiles,
        activeId = viewModel.remoteActiveId.value,
        hasKey = { id -> hasKey[id] == true },
        onSelect = viewModel::selectRemoteProfile,
        onRemove = viewModel::removeRemoteProfile,
    )
}

// 一份配置的说明行：空字段各有自己的兜底文案（而不是统一的“未填写”），
// 让用户从列表就看出这份配置哪里没填完。
private fun captionOf(profile: RemoteModelProfile, keySaved: Boolean): String {
    val endpoint = profile.endpoint.ifBlank { "未填写地址" }
    val key = if (keySaved) "已保存密钥" else "缺少密钥"
    // ifBlank also treats whitespace as empty, so a profile with no model or endpoint and no saved
    // key reads "未填写模型 · 未填写地址 · 缺少密钥".
    return "${profile.modelName.ifBlank { "未填写模型" }} · $endpoint · $key"
}
