/*
 * Shows a modal bottom sheet for picking a rewind checkpoint: a title, then either an empty-state
 * hint or a lazy list whose rows come from rewindPickerSheetItems. That builder receives the
 * checkpoint list, both callbacks and the one shared time formatter, so the tap and close
 * behaviour of each row is decided there.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.model.ChatEvent
import java.text.SimpleDateFormat
import java.util.Locale

/** 回退选择:列出可回退的检查点,点一行即回退并关闭。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RewindPickerSheet(checkpoints: List<ChatEvent>, onRewind: (ChatEvent) -> Unit, onDismiss: () -> Unit) {
    // SimpleDateFormat is costly to build and is not thread-safe, so one instance is remembered
    // for the composition and reused to format every row's "MM-dd HH:mm" label instead of being
    // rebuilt on each recomposition.
    val timeFmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            Text("回退到检查点", style = MaterialTheme.typography.titleMedium)
            // With no checkpoints the sheet shows only the hint line, so nothing can be picked and
            // the sheet can only be dismissed.
            if (checkpoints.isEmpty()) {
                Text(
                    "暂无可回退的检查点",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            } else {
                // The callbacks and the formatter are passed on unchanged to the row builder.
                LazyColumn { rewindPickerSheetItems(checkpoints, onRewind, onDismiss, timeFmt) }
            }
        }
    }
}
