/*
 * Defines the light and dark accent, magenta, foreground and canvas colors that the theme's
 * schemes are built from. It also defines a composition local that carries the extra semantic
 * colors.
 */
package com.veldetec.autodev.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// 浅色强调色
val AccentLight = Color(0xFF0087A8)
// 深色强调色
val AccentDark = Color(0xFF00F0FF)

// 浅色洋红
val MagentaLight = Color(0xFFD81B7F)
// 深色洋红
val MagentaDark = Color(0xFFFF2EA6)

// 深色强调色填充上的前景色
val OnNeonDark = Color(0xFF05070A)

// 纯白画布
val CanvasLight = Color(0xFFFFFFFF)
// 纯黑画布
val CanvasDark = Color(0xFF000000)

// 语义色的默认值（浅色）
val LocalExtraColors: ProvidableCompositionLocal<ExtraColors> = staticCompositionLocalOf<ExtraColors> {
    // These defaults apply only where no ancestor provides LocalExtraColors. WudaoTheme supplies
    // LightExtra or DarkExtra, whose success, warning and surface values differ from these.
    ExtraColors(
        bubble = MagentaLight,
        success = Color(0xFF34A853),
        warning = Color(0xFFF09300),
        surfaceSecondary = Color(0xFFEAEAEA),
        surfaceTertiary = Color(0xFFF2F2F2),
        onAccentStrong = Color(0xFFFFFFFF),
    )
}
