package com.veldetec.autodev.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.autodev.model.DiffLine
import com.veldetec.autodev.model.DiffModel
import com.veldetec.autodev.model.TodoItem
import com.veldetec.autodev.ui.theme.LocalExtraColors
import com.veldetec.autodev.ui.theme.Radii
import com.veldetec.autodev.ui.theme.monoFont

@Composable
fun DiffView(lines: List<DiffLine>, modifier: Modifier = Modifier) {
    // The flag lives only in this composition, so it survives recompositions but starts collapsed
    // again whenever DiffView re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // Only the first 50 lines are shown until the user expands the diff
    val shown = if (expanded) lines else lines.take(DiffModel.DEFAULT_MAX_LINES)
    Column(
        modifier = modifier.clip(RoundedCornerShape(Radii.mono)),
    ) {
        shown.forEach { l ->
            val color = if (l.kind == DiffLine.Kind.ADD)
                LocalExtraColors.current.success
            else
                MaterialTheme.colorScheme.error
            Text(
                text = l.text,
                fontFamily = monoFont,
                fontSize = 11.sp,
                color = color,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color.copy(alpha = 0.08f))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            )
        }
        // The toggle appears only when the list is strictly longer than the cap; at exactly the
        // cap every line already shows and there is no button. With 130 lines and a cap of N, the
        // label reports 130 − N hidden lines.
        if (lines.size > DiffModel.DEFAULT_MAX_LINES) {
            TextButton(onClick = { expanded = !expanded }) {
                // The labels read "collapse" and "N more lines, expand all".
                Text(if (expanded) "收起" else "还有 ${lines.size - DiffModel.DEFAULT_MAX_LINES} 行,展开全部")
            }
        }
    }
}

@Composable
fun TodoListView(items: List<TodoItem>, modifier: Modifier = Modifier) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = modifier) {
        // An empty list still shows one placeholder row with pending styling, so the card never
        // renders blank.
        if (items.isEmpty()) {
            TodoRow("pending", "(空)")
        } else {
            items.forEach { TodoRow(it.kind, it.displayText) }
        }
    }
}

@Composable
private fun TodoRow(kind: String, text: String) {
    val extra = LocalExtraColors.current
    val primary = MaterialTheme.colorScheme.primary
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The kind is matched as an exact string: "done" gives a filled success square with a
        // check, "doing" a filled primary square, and any other value, including an unknown one, a
        // hollow outlined square.
        when (kind) {
            "done"  -> Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(extra.success),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "✓",
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            "doing" -> Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(primary),
            )
            else    -> Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .border(1.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(2.dp)),
            )
        }
        // Only the exact kind "pending" dims the text, so an unknown kind gets a hollow marker but
        // full-contrast text.
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = if (kind == "pending")
                MaterialTheme.colorScheme.onSurfaceVariant
            else
                MaterialTheme.colorScheme.onSurface,
        )
    }
}
