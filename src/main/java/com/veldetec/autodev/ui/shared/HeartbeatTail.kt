/*
 * Draws a primary-colored 8dp dot pulsing next to the "执行中…" label, marking that a task is still
 * running at the end of a list. The dot's alpha loops forever while the composable stays in
 * composition. The label text itself does not animate.
 */
package com.veldetec.autodev.ui.shared

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** 任务仍在执行时列表末尾的脉动提示。 */
@Composable
fun HeartbeatTail() {
    // Alpha runs from 0.25 to 1 over 800ms and back. It never reaches 0, so the dot stays faintly
    // visible at its dimmest.
    val alpha by rememberInfiniteTransition(label = "heartbeat").animateFloat(
        initialValue = 0.25f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "heartbeatAlpha",
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // `alpha` comes before `clip` and `background`, so the whole circle fades as one layer.
        Box(Modifier.size(8.dp).alpha(alpha).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
        // Plain secondary text, drawn at full opacity next to the dot.
        Text("执行中…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
