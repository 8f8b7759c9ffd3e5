/*
 * Builds the appearance settings screen, where each choice is saved as soon as it is made.
 * AppearancePane reads the current atmosphere preset and surface style from the view model and
 * passes them to a stateless form, together with the view model's save methods as change
 * callbacks. The form then shows whatever values the view model reports after a save.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvovan.privatefinance.MainViewModel

/** 外观设置：背景氛围与卡片样式，选择即保存。 */
@Composable
fun AppearancePane(vm: MainViewModel) {
    PaneColumn {
        FinanceText("外观", style = MaterialTheme.typography.headlineSmall)
        // Passing method references keeps the form free of its own state, so a tap goes straight
        // to the view model's save method.
        SettingsFormContent(vm.atmospherePreset.value, vm::saveAtmosphere, vm.surfaceStyle.value, vm::saveSurfaceStyle)
    }
}

@Composable
private fun ColumnScope.SettingsFormContent(
    atmosphere: AtmospherePreset,
    onAtmosphereChange: (AtmospherePreset) -> Unit,
    surfaceStyle: SurfaceStyle,
    onSurfaceStyleChange: (SurfaceStyle) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FinanceText("背景", style = MaterialTheme.typography.titleMedium)
        FinanceText(
            "半透明面板会叠在背景上。可选丝绸壁纸、纯白或纯色。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The atmosphere selection and its change handling are delegated to AtmospherePicker,
        // which receives the same value and callback pair.
        AtmospherePicker(
            atmosphere,
            onAtmosphereChange,
        )
        FinanceText("卡片样式", style = MaterialTheme.typography.titleMedium)
        // One chip per enum entry, in declaration order. Exactly one chip is marked selected, the
        // one equal to the current style. Tapping the already selected chip calls the save
        // callback again with the same value.
        SurfaceStyle.entries.forEach { style ->
            FilterChip(
                selected = style == surfaceStyle,
                onClick = { onSurfaceStyleChange(style) },
                label = { FinanceText(style.name) },
            )
        }
        // 预览示例
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both preview panels use weight(1f), so each takes half of the row width left after
            // the 8dp gap.
            FinancePanel(
                Modifier.weight(1f),
                false,
            ) {
                FinanceText("实色", style = MaterialTheme.typography.titleMedium)
                FinanceText(
                    "示例卡片",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            FinancePanel(
                Modifier.weight(1f),
                true,
                true,
            ) {
                FinanceText("面料", style = MaterialTheme.typography.titleMedium)
                FinanceText(
                    "示例卡片",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        FinanceText(
            "统一实色可读性最稳定；省电模式或低内存设备会把半透明卡片降级为不透明背景。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
