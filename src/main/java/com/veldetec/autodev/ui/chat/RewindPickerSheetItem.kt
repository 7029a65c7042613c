/*
 * Adds one row per chat event to a lazy list, showing the timestamp formatted by the caller's
 * format, a one-line preview and a fixed rewind label. Tapping anywhere on a row passes that event
 * to onRewind and then calls onDismiss.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.autodev.model.ChatEvent
import com.veldetec.autodev.model.get
import com.veldetec.autodev.model.str
import com.veldetec.autodev.ui.theme.monoFont
import java.text.SimpleDateFormat
import java.util.Date

/** Rows of the rewind picker: time, preview text and a rewind action per event. */
internal fun LazyListScope.rewindPickerSheetItems(
    items: List<ChatEvent>,
    onRewind: (ChatEvent) -> Unit,
    onDismiss: () -> Unit,
    timeFmt: SimpleDateFormat,
) {
    // Rows keep the order of items, and an empty list adds no rows.
    items(items) { ev ->
            val preview = ev.data["preview"].str ?: ""
            // A null preview lookup becomes an empty string, so the row still renders.
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    // Rewind runs before dismiss, while the sheet is still shown.
                    onRewind(ev); onDismiss()
                }.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The ts value becomes a Long, which Date reads as epoch milliseconds.
                Text(
                    text = timeFmt.format(Date(ev.ts.toLong())),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp, fontFamily = monoFont,
                )
                Spacer(Modifier.padding(start = 10.dp))
                // Weight 1 lets the preview fill the width left between the time and the label.
                Text(text = preview, style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1, modifier = Modifier.weight(1f))
                Spacer(Modifier.padding(start = 10.dp))
                Text(text = "⟲ 回退", fontSize = 11.sp, fontFamily = monoFont,
                    color = MaterialTheme.colorScheme.primary)
            }
        
    }
}
