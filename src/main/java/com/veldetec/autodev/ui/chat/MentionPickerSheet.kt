package com.veldetec.autodev.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.model.FileEntryDto
import com.veldetec.autodev.store.WorkspaceStore
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/** @ 路径选择:按输入筛选项目文件索引,点一行把路径交给 onPick。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MentionPickerSheet(store: WorkspaceStore, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    var entries by remember { mutableStateOf<List<FileEntryDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            entries = store.fileIndex()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "文件列表加载失败"
        }
    }
    val ranked = remember(entries, query) { rankMentions(entries.orEmpty(), query) }
    val dirColor = MaterialTheme.colorScheme.primary
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            Text("插入 @路径", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("搜索文件") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )
            when {
                error != null -> Text(error ?: "", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                entries == null -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                ranked.isEmpty() -> Text("没有匹配的文件", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                else -> LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    val content = MentionPickerItemContent(ranked, onPick, dirColor)
                    items(ranked.size, contentType = MentionPickerItemContentType(MentionPickerNullContentType, ranked)) {
                        with(content) { Item(it) }
                    }
                }
            }
        }
    }
}

/** 名称全等、名称前缀、路径包含三档,同档按路径长度;空查询保留全部。 */
internal fun rankMentions(entries: List<FileEntryDto>, query: String): List<FileEntryDto> {
    val q = query.trim().lowercase()
    return entries.mapNotNull { e ->
        val path = e.path.lowercase()
        val name = e.name.ifEmpty { e.path.substringAfterLast('/') }.lowercase()
        val tier = when {
            q.isEmpty() || name == q -> 0
            name.startsWith(q) -> 1
            path.contains(q) -> 2
            else -> return@mapNotNull null
        }
        RankedMention(tier, e.path.length, e.path, e)
    }.sortedWith(compareBy({ it.tier }, { it.len }, { it.path })).map { it.entry }
}

internal fun fmtMentionSize(size: Long): String = when {
    size < 1024 -> "$size B"
    size < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", size / 1024.0)
    else -> String.format(Locale.ROOT, "%.1f MB", size / (1024.0 * 1024.0))
}
