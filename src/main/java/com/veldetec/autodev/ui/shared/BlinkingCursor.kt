/*
 * Draws a 2×14dp bar in the primary color whose alpha pulses forever, to mark the end of text
 * still streaming in.
 */
package com.veldetec.autodev.ui.shared

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

/** 流式输出末尾的闪烁光标。 */
@Composable
fun BlinkingCursor() {
    // Alpha goes from 1 to 0 over 500ms and then back, one full blink per second. The transition
    // lives as long as the composable stays in composition.
    val alpha by rememberInfiniteTransition(label = "cursor").animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
        label = "cursorAlpha",
    )
    Box(Modifier.size(2.dp, 14.dp).alpha(alpha).background(MaterialTheme.colorScheme.primary))
}
