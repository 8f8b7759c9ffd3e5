package com.melvovan.privatefinance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 背景氛围：丝绸壁纸、纯白或纯色。dark 为 null 时跟随系统深浅色。 */
enum class AtmospherePreset(val id: String, val label: String, private val dark: Boolean?, val colors: List<Color>) {
    SILICON_FOREST("silicon_forest", "丝绸壁纸", null, listOf(Color(0xFF9FC3B4), Color(0xFF3E6B5C))),
    PLAIN_WHITE("plain_white", "纯白", false, listOf(Color.White, Color.White)),
    NAVY("navy", "深海蓝", true, listOf(Color(0xFF14213D), Color(0xFF14213D)));

    fun useDarkTheme(systemDark: Boolean): Boolean = dark ?: systemDark

    val brush: Brush get() = Brush.verticalGradient(colors)

    companion object {
        fun fromId(id: String?): AtmospherePreset = entries.firstOrNull { it.id == id } ?: NAVY
    }
}

/** 卡片样式：统一实色、统一半透明，或仅重点卡片半透明。 */
enum class SurfaceStyle(val id: String, val label: String) {
    Solid("solid", "统一实色"),
    Translucent("translucent", "统一半透明"),
    FeatureTranslucent("feature_translucent", "重点卡片半透明");

    companion object {
        val DEFAULT = FeatureTranslucent
        fun fromId(id: String?): SurfaceStyle = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}

internal enum class SurfaceFillKind { Solid, Translucent, Fallback }

/** 账本的四个主标签页。 */
enum class LedgerDestination(val route: String, val label: String) {
    Overview("overview", "总览"),
    Journal("journal", "流水"),
    Reports("reports", "报表"),
    Settings("settings", "设置"),
}

@Immutable
data class FinanceSemanticColors(
    val warning: Color,
    val glass: Color,
    val glassHighlight: Color,
)

private val LocalFinanceSemanticColors = staticCompositionLocalOf {
    FinanceSemanticColors(Color(0xFFB26A00), Color.White.copy(alpha = 0.72f), Color.White)
}

object FinanceTheme {
    val semanticColors: FinanceSemanticColors
        @Composable @ReadOnlyComposable get() = LocalFinanceSemanticColors.current

    val heroAmountStyle: TextStyle
        @Composable @ReadOnlyComposable get() =
            MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.SemiBold, fontSize = 40.sp)
}

@Composable
fun FinanceTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val semantic = if (darkTheme) {
        FinanceSemanticColors(Color(0xFFFFB74D), Color(0xFF1E2630).copy(alpha = 0.72f), Color.White.copy(alpha = 0.6f))
    } else {
        FinanceSemanticColors(Color(0xFFB26A00), Color.White.copy(alpha = 0.72f), Color.White)
    }
    CompositionLocalProvider(LocalFinanceSemanticColors provides semantic) {
        MaterialTheme(
            colorScheme = if (darkTheme) darkColorScheme(primary = Color(0xFF8CCFB4)) else lightColorScheme(primary = Color(0xFF2F6B57)),
            content = content,
        )
    }
}

/** 背景选择：只回报选择，状态由调用方持有。 */
@Composable
internal fun AtmospherePicker(selected: AtmospherePreset, onSelect: (AtmospherePreset) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AtmospherePreset.entries.forEach { preset ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.size(32.dp).background(preset.brush, CircleShape))
                FilterChip(
                    selected = preset == selected,
                    onClick = { onSelect(preset) },
                    label = { Text(preset.label) },
                )
            }
        }
    }
}

@Composable
internal fun FinanceFieldToggleText(visible: Boolean) {
    Text(if (visible) "隐藏" else "显示")
}
