/*
 * Draws a 22dp circular progress spinner inside a rounded, half-transparent surfaceVariant plate.
 */
package com.veldetec.autodev.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** 半透明底板上的加载圈。 */
@Composable
fun GlassLoadingIndicator() {
    // Modifier order matters here. `clip` before `background` rounds the tinted plate's corners,
    // and `padding` after `background` puts the 14dp inside the plate, around the spinner.
    Box(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(14.dp),
    ) {
        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}
