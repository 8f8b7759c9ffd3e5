/*
 * Shared Compose building blocks for the finance screens: styled text, panels, grouped list rows,
 * pill buttons, input fields, a page scaffold and a floating action button. Every filled surface
 * (panel, group, FAB) goes through financeFrosted, which reads LocalSurfaceStyle, asks
 * glassAllowed whether translucency is possible right now, and lets surfaceFillKind choose between
 * a solid, translucent or fallback fill. glassAllowed keeps that answer in Compose state and
 * updates it from the system power-save broadcast, so surfaces recompose when battery saver
 * toggles. FinanceListRow and FinanceHairline are meant to be stacked inside FinanceGroup, which
 * adds no padding of its own.
 */
package com.melvovan.privatefinance.ui

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FabPosition
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Text wrapper whose colour and weight override the style. A null fontWeight falls back to the
 * style's own weight rather than clearing it.
 */
@Composable
internal fun FinanceText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = MaterialTheme.colorScheme.onSurface,
    fontWeight: FontWeight? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        style = style.merge(
            color = color,
            fontWeight = fontWeight ?: style.fontWeight,
        ),
    )
}

/**
 * Surface container: the frosted fill and border are applied before the padding, so they cover the
 * padded area and only the content is inset.
 */
@Composable
internal fun FinancePanel(
    modifier: Modifier = Modifier,
    glass: Boolean = false,
    accent: Boolean = false,
    outlined: Boolean = false,
    shape: Shape = MaterialTheme.shapes.extraLarge,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .financeFrosted(shape = shape, glass = glass, accent = accent, outlined = outlined)
            .then(Modifier.padding(contentPadding)),
        content = content,
    )
}

/** 平面分组容器：统一裁切圆角后由调用方放入多条 [FinanceListRow]，不承载 padding。 */
@Composable
internal fun FinanceGroup(
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.extraLarge,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Passes glass = false, so it is solid under the feature-translucent style but still
    // translucent under the fully translucent style.
    Column(
        modifier = modifier.financeFrosted(shape = shape, glass = false, accent = false, outlined = false),
        content = content,
    )
}

/** 分组内部的极细分隔线，左右内缩 16dp。 */
@Composable
internal fun FinanceHairline(modifier: Modifier = Modifier) {
    // Low alpha keeps the line faint against either surface fill.
    val outlineColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f)
    // Padding comes before height and background, so the coloured strip is inset 16dp from each
    // edge rather than spanning the full width.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(1.dp)
            .background(outlineColor),
    )
}

/** Plain row primitive; draws a leading hairline when [showDivider] is set. */
@Composable
internal fun FinanceListRow(
    title: String,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    caption: String? = null,
    warning: Boolean = false,
    showDivider: Boolean = false,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
    meta: String? = null, trailingText: String? = null, supporting: String? = null, leadingText: String? = null,
    divider: Boolean = false, destructive: Boolean = false, dangerAction: Boolean = false,
) {
    // Precedence for each merged slot is left to right: with trailing = null, meta = "12.00" and
    // trailingText = "9.00", the row shows "12.00".
    val colors = MaterialTheme.colorScheme
    // The other callers' names stand for the same slots: meta/trailingText, supporting/leadingText,
    // divider and dangerAction; destructive paints the title in the error colour.
    val trailing = trailing ?: meta ?: trailingText; val caption = caption ?: supporting ?: leadingText
    // Either flag name turns the option on; neither can switch off the other.
    val showDivider = showDivider || divider; val warning = warning || dangerAction
    Column(modifier = modifier.fillMaxWidth()) {
        // The hairline sits above the row, so a group's first row normally leaves it off and each
        // following row turns it on.
        if (showDivider) FinanceHairline()
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted text column takes all width left over after the trailing element,
            // pushing that element to the end edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // destructive only recolours the title; warning only recolours the trailing text.
                FinanceText(title, style = MaterialTheme.typography.titleMedium, color = if (destructive) colors.error else colors.onSurface)
                if (!caption.isNullOrBlank()) {
                    FinanceText(
                        caption,
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.onSurfaceVariant,
                    )
                }
            }
            when {
                // Custom trailing content wins over trailing text; when neither is present the row
                // has nothing after the text column.
                trailingContent != null -> trailingContent()
                // Null or blank trailing text is skipped, as is a blank caption above.
                !trailing.isNullOrBlank() -> FinanceText(
                    trailing,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (warning) FinanceTheme.semanticColors.warning else colors.onSurface,
                )
            }
        }
    }
}

/** 胶囊按钮，最小高度 48dp。 */
@Composable
internal fun FinanceButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
    compact: Boolean = false,
    label: String,
    destructive: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // A 50 percent corner radius gives fully rounded ends at any height, a pill shape.
    val shape = RoundedCornerShape(percent = 50)
    // Modifier order matters: the shape clips the background and click ripple, and clickable comes
    // before padding, so the whole pill, padding included, is the touch target.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 48.dp)
            .clip(shape)
            .background(
                when {
                    // The enabled check comes first, so a disabled button gets the muted fill even
                    // when primary.
                    !enabled -> colors.outlineVariant.copy(alpha = 0.55f)
                    primary -> colors.primary
                    else -> colors.onSurface.copy(alpha = 0.06f)
                },
                shape,
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(
                horizontal = if (compact) 12.dp else 16.dp,
                vertical = if (compact) 6.dp else 10.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        FinanceText(
            label,
            style = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.titleMedium,
            color = when {
                !enabled -> colors.onSurfaceVariant
                // The error tint applies only to non-primary buttons; a primary destructive button
                // still uses onPrimary on the primary fill.
                destructive && !primary -> colors.error
                primary -> colors.onPrimary
                else -> colors.onSurface
            },
        )
    }
}

/** Caller form with a text label: a selected button is primary, a destructive one is tinted as an error. */
@Composable
internal fun FinanceButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
    compact: Boolean = false,
    selected: Boolean? = null,
    destructive: Boolean = false,
    text: String,
) = FinanceButton(onClick, modifier, enabled, selected ?: primary, compact, label = text, destructive = destructive)

/** 输入框；密码字段附带显示/隐藏切换。 */
@Composable
internal fun FinanceField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    minLines: Int = 1,
) {
    // Visibility is local to this field instance and starts hidden each time the field enters
    // composition.
    var passwordVisible by remember { mutableStateOf(false) }
    // Detection is by type, so only a PasswordVisualTransformation gets the show/hide toggle; any
    // other transformation is passed through unchanged.
    val isPasswordField = visualTransformation is PasswordVisualTransformation
    // The IME action is always forced to Done, replacing whatever action the caller set; other
    // keyboard options are kept.
    val enhancedKeyboardOptions = keyboardOptions.copy(imeAction = ImeAction.Done)
    // For a password field with passwordVisible = true the transformation becomes None and the
    // text shows; otherwise the caller's transformation applies.
    val effectiveVisualTransformation =
        if (isPasswordField && passwordVisible) VisualTransformation.None else visualTransformation

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier.fillMaxWidth(),
        trailingIcon = if (isPasswordField) {
            {
                // Flipping the state recomposes the field, switching the transformation and the
                // toggle label together.
                TextButton(onClick = { passwordVisible = !passwordVisible }) {
                    FinanceFieldToggleText(passwordVisible)
                }
            }
        } else {
            // A null trailing icon leaves the text field without a trailing slot for ordinary
            // inputs.
            null
        },
        visualTransformation = effectiveVisualTransformation,
        keyboardOptions = enhancedKeyboardOptions,
        minLines = minLines,
    )
}

/**
 * Test tags that let UI tests find the top bar and the live subtitle.
 */
internal const val FINANCE_SCAFFOLD_TOP_BAR_TAG = "finance_scaffold_top_bar"
internal const val FINANCE_SCAFFOLD_SUBTITLE_TAG = "finance_scaffold_subtitle"

/** 共享页面骨架；副标题会变化，需由辅助技术播报。 */
@Composable
internal fun FinanceScaffold(
    title: String,
    subtitle: String? = null,
    fab: (@Composable () -> Unit)? = null,
    snackbarHost: @Composable () -> Unit = {},
    structuralInsets: WindowInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout),
    content: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Insets are split between regions: the top bar pads top and horizontal, the FAB pads
    // horizontal, and the content gets horizontal and bottom through contentWindowInsets.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(FINANCE_SCAFFOLD_TOP_BAR_TAG)
                    .windowInsetsPadding(
                        structuralInsets.only(
                            WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
                        ),
                    ),
            ) {
                // Title and optional subtitle are stacked 4dp apart inside the inset top bar.
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    FinanceText(title, style = MaterialTheme.typography.headlineSmall, color = colors.onBackground)
                    if (!subtitle.isNullOrBlank()) {
                        FinanceText(
                            subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.onSurfaceVariant,
                            modifier = Modifier
                                .testTag(FINANCE_SCAFFOLD_SUBTITLE_TAG)
                                .semantics {
                                    // A polite live region makes screen readers announce subtitle
                                    // changes without interrupting, and stateDescription carries
                                    // the new subtitle text.
                                    liveRegion = LiveRegionMode.Polite
                                    stateDescription = subtitle
                                },
                        )
                    }
                }
            }
        },
        snackbarHost = snackbarHost,
        floatingActionButton = {
            if (fab != null) {
                // Horizontal insets keep the FAB clear of side system bars or cutouts in
                // landscape.
                Box(
                    modifier = Modifier.windowInsetsPadding(
                        structuralInsets.only(WindowInsetsSides.Horizontal),
                    ),
                ) {
                    fab()
                }
            }
        },
        floatingActionButtonPosition = FabPosition.End,
        containerColor = Color.Transparent,
        contentColor = colors.onBackground,
        contentWindowInsets = structuralInsets.only(
            WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
        ),
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
        ) {
            // Content is padded by the scaffold's inner padding, and that padding is marked
            // consumed so nested inset-aware children do not apply the same insets again.
            content()
        }
    }
}

/** 圆形 FAB，图标以 primary 色着色。 */
@Composable
internal fun FinanceFab(onClick: () -> Unit, icon: ImageVector, contentDescription: String) {
    val colors = MaterialTheme.colorScheme
    // 52dp circle that requests glass with the accent glow and border, then is made clickable as a
    // button.
    Box(
        modifier = Modifier
            .size(52.dp)
            .financeFrosted(shape = CircleShape, glass = true, accent = true, outlined = false)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is drawn at 24dp and tinted with the primary colour, whatever colours the
        // vector defines.
        Image(
            painter = rememberVectorPainter(icon),
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(colors.primary),
        )
    }
}

/**
 * Without a provider up the tree, surfaces use the Solid style.
 */
internal val LocalSurfaceStyle = compositionLocalOf { SurfaceStyle.Solid }

/**
 * Clips to [shape] and fills it according to the current surface style. [accent] adds a glow
 * when the fill is translucent; [outlined] or [accent] adds a 1dp highlight border.
 */
@Composable
internal fun Modifier.financeFrosted(
    shape: Shape,
    glass: Boolean,
    accent: Boolean = false,
    outlined: Boolean = false,
): Modifier {
    val colors = MaterialTheme.colorScheme
    val semanticColors = FinanceTheme.semanticColors
    // Called on every use of this modifier, so each frosted surface registers its own power-save
    // receiver.
    val glassAllowed = glassAllowed()
    val style = LocalSurfaceStyle.current
    val fillKind = surfaceFillKind(style, glass, glassAllowed)
    val useGlass = fillKind == SurfaceFillKind.Translucent
    // Fallback uses an opaque container colour, so surfaces that wanted glass still stand out from
    // plain solid ones.
    val fill = when (fillKind) {
        SurfaceFillKind.Solid -> colors.surface
        SurfaceFillKind.Translucent -> semanticColors.glass
        SurfaceFillKind.Fallback -> colors.surfaceContainerHigh
    }
    val accentGlow = colors.primary.copy(alpha = 0.22f)

    // Drawing order is clip, fill, glow, border; the clip also keeps the glow inside the shape.
    return this
        .clip(shape)
        .background(fill, shape)
        .then(
            if (accent && useGlass) {
                // The glow is a radial gradient centred near the top end corner. For a 52dp FAB
                // the centre is at (42.64dp, 6.24dp) and the radius is 0.62 × 52 = 32.24dp, fading
                // to transparent.
                Modifier.drawBehind {
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(accentGlow, Color.Transparent),
                            center = Offset(x = size.width * 0.82f, y = size.height * 0.12f),
                            radius = size.maxDimension * 0.62f,
                        ),
                        radius = size.maxDimension * 0.62f,
                        center = Offset(x = size.width * 0.82f, y = size.height * 0.12f),
                    )
                }
            } else Modifier,
        )
        .then(
            if (outlined || accent) {
                // An accent border is fainter (alpha 0.28) than a plain outline (0.45); a surface
                // with both flags uses the accent value.
                Modifier.border(
                    width = 1.dp,
                    color = semanticColors.glassHighlight.copy(alpha = if (accent) 0.28f else 0.45f),
                    shape = shape,
                )
            } else Modifier,
        )
}

/**
 * 运行时磨砂能力：低内存设备或省电模式下禁用半透明，并监听省电模式变化。
 */
@Composable
internal fun glassAllowed(): Boolean {
    // Glass is allowed only when the device is not low-RAM and power saving is off. A missing
    // system service counts as "not low-RAM" or "not saving", so it does not block glass.
    val context = LocalContext.current
    val powerManager = context.getSystemService(PowerManager::class.java)
    val activityManager = context.getSystemService(ActivityManager::class.java)
    val isLowRamDevice = activityManager?.isLowRamDevice == true
    // The state is recreated when the context or low-RAM flag changes. The initial value is read
    // immediately, so the first frame is correct before any broadcast arrives.
    val allowed = remember(context, isLowRamDevice) {
        mutableStateOf(!isLowRamDevice && powerManager?.isPowerSaveMode != true)
    }
    // The receiver is registered for as long as this composable stays composed and is unregistered
    // on dispose or when a key changes, after which a new one is registered.
    DisposableEffect(context, isLowRamDevice, powerManager) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The low-RAM flag is captured once, so broadcasts can only change the result
                // through the power-save state.
                allowed.value = !isLowRamDevice && powerManager?.isPowerSaveMode != true
            }
        }
        context.registerReceiver(receiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        onDispose { context.unregisterReceiver(receiver) }
    }
    // Reading the state value here makes callers recompose when the receiver updates it.
    return allowed.value
}

/** 纯 UI 决策：样式与请求决定是否需要磨砂，能力不足时回退为不透明填充。 */
internal fun surfaceFillKind(
    style: SurfaceStyle,
    requestedGlass: Boolean,
    glassAllowed: Boolean,
): SurfaceFillKind {
    // Translucent always wants glass; FeatureTranslucent wants it only when requested, so a
    // FeatureTranslucent panel with requestedGlass = false is Solid; any other style is Solid.
    val wantsGlass = style == SurfaceStyle.Translucent ||
        (style == SurfaceStyle.FeatureTranslucent && requestedGlass)
    // When glass is wanted but not allowed, for example Translucent during battery saver, the
    // result is Fallback rather than Solid.
    return when {
        !wantsGlass -> SurfaceFillKind.Solid
        glassAllowed -> SurfaceFillKind.Translucent
        else -> SurfaceFillKind.Fallback
    }
}
