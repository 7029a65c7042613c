/*
 * Holds shared UI helpers: the platform monospace family, a modifier that shrinks an element
 * slightly while its interaction source reports a press, and a small filled circle for status
 * indicators.
 */
package com.veldetec.autodev.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

val monoFont: FontFamily = FontFamily.Monospace

// 按压时缩放至 97%
fun Modifier.pressScale(interactionSource: MutableInteractionSource): Modifier = composed {
    // The caller must pass the same interaction source its clickable uses; otherwise no press is
    // observed and the scale stays at 1.
    val isPressed by interactionSource.collectIsPressedAsState()
    // A damping ratio of 0.5 is underdamped, so on release the scale can briefly overshoot past 1
    // before settling.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 600f),
        label = "pressScale",
    )
    // Scaling is drawn around the center and leaves the measured layout size unchanged.
    this.scale(scale)
}

// 状态圆点（默认 6dp）
@Composable
fun StatusDot(color: Color, sizeDp: Int = 6) {
    // Clipping to CircleShape before the background turns the sizeDp square into a filled disc.
    // Only whole dp sizes are possible.
    Box(
        Modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .background(color),
    )
}
