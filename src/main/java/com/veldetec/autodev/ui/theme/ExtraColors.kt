package com.veldetec.autodev.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Material 配色方案之外的语义颜色。
 */
data class ExtraColors(
    val bubble: Color,
    val success: Color,
    val warning: Color,
    val surfaceSecondary: Color,
    val surfaceTertiary: Color,
    val onAccentStrong: Color,
)
