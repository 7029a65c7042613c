/*
 * Draws an 8dp status dot. Offline shows the outline color, static. Online shows the success color
 * with alpha breathing between 1 and 0.35.
 */
package com.veldetec.autodev.ui.shared

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.veldetec.autodev.ui.theme.LocalExtraColors
import com.veldetec.autodev.ui.theme.StatusDot

/** 在线状态圆点:在线时成功色呼吸闪烁,离线时静止的灰点。 */
@Composable
fun BreathingDot(online: Boolean) {
    // The early return happens before the infinite transition is created, so an offline dot runs
    // no animation.
    if (!online) {
        StatusDot(MaterialTheme.colorScheme.outline, sizeDp = 8)
        return
    }
    // One fade takes 1000ms, and Reverse brings it back, so a full breath lasts 2 seconds.
    val alpha by rememberInfiniteTransition(label = "breathing").animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
        label = "breathingAlpha",
    )
    StatusDot(LocalExtraColors.current.success.copy(alpha = alpha), sizeDp = 8)
}
