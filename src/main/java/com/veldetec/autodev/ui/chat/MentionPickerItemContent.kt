/*
 * Renders one row of a file-mention picker list, taking the FileEntryDto at the given index.
 * Tapping anywhere on the row passes that entry's path to onPick. Entries whose type is "dir" show
 * the path with a trailing slash in dirColor, plus a fixed folder label. Other entries show the
 * bare path in the theme's onSurface color. They get a second line from fmtMentionSize only when
 * size is non-null.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.autodev.model.FileEntryDto
import com.veldetec.autodev.ui.theme.monoFont

class MentionPickerItemContent(
    private val items: List<FileEntryDto>,
    private val onPick: (String) -> Unit,
    private val dirColor: Color,
) {
    @Composable
    fun LazyItemScope.Item(
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val f = items[index]
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The path is passed without the slash added for display, e.g. "src"
                        // rather than "src/".
                        onPick(f.path)
                    }.padding(
                        vertical = 8.dp,
                    ),
        ) {
            // The path is kept to one ellipsized line, so long paths never wrap the row.
            Text(
                text = if (f.type == "dir") f.path + "/" else f.path,
                color =
                    if (f.type == "dir") {
                        dirColor
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                fontSize = 13.sp,
                fontFamily = monoFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (f.type == "dir") {
                Text(
                    text = "文件夹",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            } else {
                // Files with no known size get no second line, so rows can differ in height.
                f.size?.let { size ->
                    Text(
                        text = fmtMentionSize(size),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
