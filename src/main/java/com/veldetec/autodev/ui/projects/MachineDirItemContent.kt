/*
 * Renders one directory entry as a lazy-list row: a folder icon and the entry name, which can be
 * clicked to open that directory. The class holds the entry list and the shared navigation state:
 * loading flag, sequence counter, error, current listing and manual path. A click hands all of
 * this state, plus the entry's path, to loadDir. Rows ignore clicks while dirLoading is true.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.model.FileEntryDto
import com.veldetec.autodev.model.MachineDirListing
import com.veldetec.autodev.net.ApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * 机器端目录列表 [LazyListScope.items] 的条目内容。
 * 每个目录条目：文件夹图标 + 名称，点击进入该目录（加载中不可点击）。
 */
class MachineDirItemContent(
    private val items: List<FileEntryDto>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val serverId: String,
    private val dirLoading: MutableState<Boolean>,
    private val dirSeq: MutableState<Int>,
    private val dirError: MutableState<String?>,
    private val listing: MutableState<MachineDirListing?>,
    private val manualPath: MutableState<String>,
) {

    /**
     * Draws the row for items[index]. The index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The click lambda captures dto, so loadDir receives the path of the entry that was
        // clicked.
        val dto = items[index]
        // enabled reads dirLoading.value during composition, so the row recomposes and changes its
        // clickability when the flag flips. clickable comes before padding, so the 8dp vertical
        // padding is part of the touch area.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = !dirLoading.value,
                        onClick = {
                            loadDir(
                                scope,
                                api,
                                serverId,
                                dirSeq,
                                dirLoading,
                                dirError,
                                listing,
                                manualPath,
                                dto.path,
                            )
                        },
                    )
                    .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription leaves the icon out of accessibility output, and the name
            // text carries the meaning.
            Icon(
                imageVector = Icons.Outlined.Folder,
                contentDescription = null,
                modifier = Modifier.size(size = 16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // Long names are cut to one line with an ellipsis, so each row stays single-line.
            Text(
                text = dto.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
