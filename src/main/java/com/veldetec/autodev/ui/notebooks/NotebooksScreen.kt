/*
 * Shows the user's notebooks from a NotebooksStore held in a ViewModel, with chips to filter by
 * status and dialogs to create a notebook, delete one or change its status. The store's notebooks
 * and notice flows are collected as Compose state. The list is refreshed once when the screen
 * enters composition. Each user action launches a suspend store call in a scope tied to the
 * screen. Local remembered flags and the notebook currently selected decide which dialog is open,
 * and clearing that value back to false or null closes it.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.FormatHelpers
import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.model.notebookStatusText
import com.veldetec.autodev.store.NotebooksStore
import com.veldetec.autodev.ui.theme.LocalExtraColors
import kotlinx.coroutines.launch

/**
 * Builds a factory whose create always returns a NotebooksViewModel whatever class is asked for,
 * so it must only be used where a NotebooksViewModel is requested. The store it wires in talks to
 * env.auth.api and is given a callback that calls env.auth.handleUnauthorized().
 */
fun makeNotebooksViewModel(env: AppEnvironment): ViewModelProvider.Factory {
    return object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return NotebooksViewModel(
                store = NotebooksStore(api = env.auth.api) { env.auth.handleUnauthorized() }
            ) as T
        }
    }
}

/** 记事本列表(多项清单)。单击进入详情,长按删除,点击状态点选择状态。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotebooksScreen(
    env: AppEnvironment,
    onBack: () -> Unit,
    onOpenNotebook: (String) -> Unit
) {
    // With the fixed key "notebooks", a new factory is built on every recomposition. It is only
    // used when the owner has no ViewModel under that key yet, so the same store survives
    // recomposition.
    val vm: NotebooksViewModel = viewModel(key = "notebooks", factory = makeNotebooksViewModel(env))
    val scope = rememberCoroutineScope()
    // A null list means nothing has been loaded yet and shows the spinner. An empty list means
    // there are no notebooks at all.
    val notebooks by vm.store.notebooks.collectAsState()
    val notice by vm.store.notice.collectAsState()

    var showCreate by remember { mutableStateOf(false) }
    var newTitle by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    // Holds the notebook waiting for delete confirmation; null means that dialog is closed.
    var confirmDelete by remember { mutableStateOf<Notebook?>(null) }
    // Holds the notebook whose status picker is open; null means the picker is closed.
    var statusPicker by remember { mutableStateOf<Notebook?>(null) }
    // 主界面用的状态筛选(默认 pending)
    var statusFilter by remember { mutableStateOf("pending") }

    // Keyed on Unit, so refresh runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { vm.store.refresh() }

    // 按筛选过滤
    val filtered = notebooks?.filter { statusFilter == "all" || it.status == statusFilter }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("记事本") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
                actions = {
                    IconButton(onClick = { newTitle = ""; showCreate = true }) {
                        Icon(Icons.Default.Add, null)
                    }
                }
            )
        }
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            // 状态筛选(新建在顶栏右侧图标上)
            if (!notebooks.isNullOrEmpty()) {
                // The chips appear only after a non-empty list has loaded, so the spinner and the
                // empty state show no filter row.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each chip's value is compared directly with Notebook.status. "all" gets its
                    // own label, and the other three are labelled through notebookStatusText.
                    listOf("pending", "executing", "done", "all").forEach { s ->
                        FilterChip(
                            selected = statusFilter == s,
                            onClick = { statusFilter = s },
                            label = { Text(if (s == "all") "全部" else notebookStatusText(s)) }
                        )
                    }
                }
            }
            // weight(1f) gives this box the height left below the optional chip row.
            Box(modifier = Modifier.weight(1f)) {
                // The order of the checks matters. First comes loading, then no notebooks at all,
                // then no match for the filter, and only then the list. For example, with three
                // notebooks all "done" and the default filter "pending", the third case applies
                // and the hint names the pending status.
                when {
                    notebooks == null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    notebooks?.isEmpty() == true -> EmptyNotebooksState()
                    filtered.isNullOrEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            "没有${if (statusFilter == "all") "符合条件的" else notebookStatusText(statusFilter)}记事本,可切「全部」查看",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 32.dp),
                            textAlign = TextAlign.Center
                        )
                    }
                    else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows are keyed by id so each row keeps its identity when the list
                        // changes. LazyColumn rejects duplicate keys, so ids must be unique within
                        // the filtered list.
                        items(filtered, key = { it.id }) { nb ->
                            NotebookRow(
                                nb = nb,
                                onClick = { onOpenNotebook(nb.id) },
                                onLongClick = { confirmDelete = nb },
                                onChangeStatus = { statusPicker = nb }
                            )
                        }
                    }
                }
            }
        }
    }

    // Any non-null notice from the store is shown here. Both dismissing the dialog and pressing
    // its button clear the notice, which removes the dialog.
    notice?.let { msg ->
        AlertDialog(
            onDismissRequest = { vm.store.clearNotice() },
            title = { Text("提示") },
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { vm.store.clearNotice() }) { Text("好") } }
        )
    }

    // Titles are cut to 40 characters as they are typed. A title that is empty after trimming is
    // sent to store.report instead of being created. While creating is true, the field, the cancel
    // button and outside dismissal are all disabled.
    if (showCreate) {
        AlertDialog(
            onDismissRequest = { if (!creating) showCreate = false },
            title = { Text("新建记事本") },
            text = {
                OutlinedTextField(
                    value = newTitle,
                    onValueChange = { newTitle = it.take(40) },
                    placeholder = { Text("标题") },
                    singleLine = true, enabled = !creating
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val t = newTitle.trim()
                        if (t.isEmpty()) { vm.store.report("标题不能为空"); return@TextButton }
                        creating = true
                        scope.launch {
                            // The flags below are reset only after create returns, so the dialog
                            // stays open and locked for the whole call.
                            vm.store.create(t)
                            creating = false
                            showCreate = false
                            // After a create, the filter always goes back to "pending", whatever
                            // filter was active before.
                            statusFilter = "pending"
                        }
                    },
                    enabled = newTitle.isNotBlank() && !creating
                ) { Text(if (creating) "创建中…" else "创建") }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }, enabled = !creating) { Text("取消") } }
        )
    }

    // The dialog closes at once and the delete runs in the background. The confirm step does not
    // wait for the delete to finish.
    confirmDelete?.let { nb ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("删除「${nb.title}」?") },
            text = { Text("删除后无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { vm.store.delete(nb.id) }
                    confirmDelete = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("取消") } }
        )
    }

    // Picking the status the notebook already has sends no update. The dialog is closed either way
    // by the picker's own onDismiss call.
    statusPicker?.let { nb ->
        NotebookStatusDialog(
            status = nb.status,
            onPick = { s -> if (s != nb.status) scope.launch { vm.store.updateStatus(nb.id, s) } },
            onDismiss = { statusPicker = null }
        )
    }
}

/**
 * Lists the three statuses "pending", "executing" and "done" as buttons, with no "all" choice, and
 * marks the one equal to status as current. Each button calls onDismiss before onPick, so picking
 * any entry, even the current one, closes the dialog. There is no confirm action; only cancel or
 * picking an entry ends it.
 */
@Composable
fun NotebookStatusDialog(status: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("记事本状态") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("pending", "executing", "done").forEach { s ->
                    TextButton(onClick = { onDismiss(); onPick(s) }) {
                        NotebookStatusDot(s)
                        Spacer(Modifier.width(8.dp))
                        Text(notebookStatusText(s))
                        if (s == status) {
                            Spacer(Modifier.width(8.dp))
                            Text("当前", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * Shown only when the store has loaded an empty list, not when a filter hides every notebook.
 */
@Composable
private fun EmptyNotebooksState() {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Outlined.Checklist, null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Text("还没有记事本", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            "点右上角「+」新建,随时记录零散想法;\n记事本可在 AI 员工聊天输入栏插入消息,发给会话逐条执行。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

/** 状态点:主色实心=执行中 / 打 ✓ 的 success 色底=已完成 / 空心=待处理。 */
@Composable
fun NotebookStatusDot(status: String) {
    val extra = LocalExtraColors.current
    val shape = RoundedCornerShape(2.dp)
    // Only "done" and "executing" get filled squares. Every other value, including unknown
    // strings, falls through to the hollow outline.
    if (status == "done") {
        Box(
            modifier = Modifier.size(12.dp).clip(shape).background(extra.success),
            contentAlignment = Alignment.Center
        ) {
            // The white check mark sits on the success-colored square.
            Text("✓", color = androidx.compose.ui.graphics.Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        }
    } else if (status == "executing") {
        // 实心主色
        Box(modifier = Modifier.size(12.dp).clip(shape).background(MaterialTheme.colorScheme.primary))
    } else {
        Box(modifier = Modifier.size(12.dp).clip(shape).border(1.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f), shape))
    }
}

/**
 * combinedClickable needs the experimental foundation opt-in to use separate tap and long-press
 * handlers.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NotebookRow(
    nb: Notebook,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onChangeStatus: () -> Unit
) {
    val extra = LocalExtraColors.current
    // The whole row opens the notebook on tap and asks for deletion on long press. The 32dp box
    // around the status dot has its own clickable, so a tap there opens the status picker instead
    // of the notebook.
    Row(
        modifier = Modifier.fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 状态点(点击切换状态)
        Box(
            modifier = Modifier.size(32.dp).clickable(onClick = { onChangeStatus() }),
            contentAlignment = Alignment.Center
        ) { NotebookStatusDot(nb.status) }

        // weight(1f) lets the text column fill the width left after the dot, so long titles get
        // room before they are cut.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // The title stays on one line and is ellipsized when too long.
            Text(nb.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)

            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The count is the number of entries in nb.items, for example "3 条" for three
                // entries.
                Text(
                    "${nb.items.size} 条",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
                Text("·", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                // The time is formatted from updatedAt by FormatHelpers.relativeTime.
                Text(
                    FormatHelpers.relativeTime(nb.updatedAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
                // A status label is added only for non-pending notebooks. "executing" uses the
                // primary color, and any other non-pending value uses the success color. The text
                // comes from nb.statusText, not from notebookStatusText.
                if (nb.status != "pending") {
                    Text("·", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    val statusColor = if (nb.status == "executing") MaterialTheme.colorScheme.primary else extra.success
                    Text(nb.statusText, color = statusColor, fontSize = 11.sp)
                }
            }
        }
    }
}
