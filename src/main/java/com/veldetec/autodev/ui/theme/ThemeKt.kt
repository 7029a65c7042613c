/*
 * Builds the app theme from fixed light and dark Material color schemes plus matching sets of
 * extra semantic colors, and one dark flag picks both. WudaoTheme provides the extra set through
 * LocalExtraColors and wraps content in MaterialTheme. Descendants read standard roles from
 * MaterialTheme.colorScheme and the others from LocalExtraColors.current.
 */
package com.veldetec.autodev.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Color roles not listed here keep the lightColorScheme defaults.
 */
private val LightScheme: ColorScheme = lightColorScheme(
    primary = AccentLight,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD3EDF4),
    onPrimaryContainer = Color(0xFF00323E),
    secondary = Color(0xFF4B6269),
    background = CanvasLight,
    onBackground = Color(0xFF171C1F),
    surface = CanvasLight,
    onSurface = Color(0xFF171C1F),
    surfaceVariant = Color(0xFFDBE4E8),
    onSurfaceVariant = Color(0xFF40484C),
    error = Color(0xFFBA1A1A),
    outline = Color(0xFF707880),
)

// 深色方案
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = AccentDark,
    onPrimary = OnNeonDark,
    primaryContainer = Color(0xFF00495A),
    onPrimaryContainer = Color(0xFFB3ECFB),
    secondary = Color(0xFFB2CAD1),
    background = CanvasDark,
    onBackground = Color(0xFFE1E3E5),
    surface = Color(0xFF0A0C0E),
    onSurface = Color(0xFFE1E3E5),
    surfaceVariant = Color(0xFF40484C),
    onSurfaceVariant = Color(0xFFBFC8CC),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF899296),
)

// 语义补充色
private val LightExtra = ExtraColors(
    bubble = MagentaLight,
    success = Color(0xFF1B9457),
    warning = Color(0xFFC26A00),
    surfaceSecondary = Color(0xFFF0F1F3),
    surfaceTertiary = Color(0xFFF6F7F8),
    onAccentStrong = Color(0xFFFFFFFF),
)

/**
 * onAccentStrong reuses OnNeonDark, matching DarkScheme's onPrimary over the AccentDark primary.
 */
private val DarkExtra = ExtraColors(
    bubble = MagentaDark,
    success = Color(0xFF4ADE80),
    warning = Color(0xFFFBBF24),
    surfaceSecondary = Color(0xFF171A1E),
    surfaceTertiary = Color(0xFF101317),
    onAccentStrong = OnNeonDark,
)

/**
 * darkTheme defaults to the system dark-mode setting; passing it explicitly forces one palette.
 */
@Composable
fun WudaoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val extra = if (darkTheme) DarkExtra else LightExtra
    // The provider sits outside MaterialTheme so that both color sets are in place for all of the
    // content. Because the same flag selects both sets, the scheme and the extras never mix light
    // and dark.
    CompositionLocalProvider(LocalExtraColors provides extra) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkScheme else LightScheme,
            content = content,
        )
    }
}
