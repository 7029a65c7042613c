/*
 * Draws a full-width 1dp-high spacer: visually negligible, but a real last element in a list.
 */
package com.veldetec.autodev.ui.shared

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 列表末尾的滚动锚点。 */
@Composable
fun BottomAnchor() {
    Spacer(Modifier.fillMaxWidth().height(1.dp))
}
