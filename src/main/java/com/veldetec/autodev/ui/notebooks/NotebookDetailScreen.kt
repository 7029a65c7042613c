/*
 * Shows one notebook from the shared notebooks store: its items, an input bar for new items, and
 * dialogs for store notices, rename, delete, status change and item editing. The notebook is
 * looked up by id in the store's collected list on each recomposition, so every part of the screen
 * reflects the latest list. If the id is missing, the store is refreshed once for that id, and a
 * spinner shows while it loads or before any list exists. Each action trims its input, closes its
 * dialog first, and then runs a suspend helper in the screen's coroutine scope. The edit dialog's
 * state is shared with the rows that NotebookDetailItemContent builds.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberSwipeToDismissBoxState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.FormatHelpers
import com.veldetec.autodev.model.NotebookItem
import kotlinx.coroutines.launch

/** 记事本详情:条目列表(点击编辑,左滑删除),底部输入栏添加条目;右上角改名 / 删除,标题旁状态点改状态。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotebookDetailScreen(env: AppEnvironment, notebookId: String, onBack: () -> Unit) {
    // This route has its own back-stack entry, so its store is not the list's: load it here when
    // the notebook is missing.
    val vm: NotebooksViewModel = viewModel(key = "notebooks", factory = makeNotebooksViewModel(env))
    // A viewModel with a fixed key returns the same instance for this back-stack entry; its store
    // supplies every piece of state read below.
    val store = vm.store
    val scope = rememberCoroutineScope()
    val notebooks by store.notebooks.collectAsState()
    val loading by store.loading.collectAsState()
    val notice by store.notice.collectAsState()
    // This is null either because the list has not loaded yet or because no notebook has this id.
    val notebook = notebooks?.find { it.id == notebookId }

    var menuOpen by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var renameText by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    var showStatusPicker by remember { mutableStateOf(false) }
    var newItemText by remember { mutableStateOf("") }
    // Kept as state holders rather than delegated vars so they can be passed to
    // NotebookDetailItemContent; a non-null pendingEdit opens the edit dialog at the end of this
    // screen.
    val editValue = remember { mutableStateOf("") }
    val pendingEdit = remember { mutableStateOf<NotebookItem?>(null) }

    // Keyed on the id, so it runs once per notebook, and it refreshes only when store.find has
    // nothing, leaving an already loaded list untouched.
    LaunchedEffect(notebookId) { if (store.find(notebookId) == null) store.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The status dot appears only for a loaded notebook, and its 32dp box
                        // gives a larger tap target for opening the status picker.
                        if (notebook != null) {
                            Box(
                                Modifier.size(32.dp).clickable { showStatusPicker = true },
                                contentAlignment = Alignment.Center
                            ) { NotebookStatusDot(notebook.status) }
                        }
                        // Falls back to a generic title while the notebook is missing.
                        Text(notebook?.title ?: "记事本", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletons.arrowBackIcon) },
                actions = {
                    if (notebook != null) {
                        // The menu exists only for a loaded notebook, because the rename action
                        // reads notebook.title.
                        IconButton(onClick = { menuOpen = true }, content = ComposableSingletons.moreVertIcon)
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Rename copies the current title into the field before opening the
                            // dialog, so editing starts from the existing name.
                            DropdownMenuItem(
                                text = ComposableSingletons.renameText,
                                onClick = { menuOpen = false; renameText = notebook.title; showRename = true },
                                leadingIcon = ComposableSingletons.editIcon
                            )
                            DropdownMenuItem(
                                text = ComposableSingletons.deleteText,
                                onClick = { menuOpen = false; confirmDelete = true },
                                leadingIcon = ComposableSingletons.deleteIcon
                            )
                        }
                    }
                }
            )
        }
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner).imePadding()) {
            Box(modifier = Modifier.weight(1f)) {
                if (notebook == null) {
                    // If no notebook exists and loading has finished, the body stays empty and the
                    // input bar is hidden; for example, an id deleted elsewhere shows a blank page
                    // with only the top bar.
                    if (loading || notebooks == null) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    }
                } else {
                    val items = notebook.items
                    // Row content is produced per index and shares the scope, store and
                    // edit-dialog state with this screen.
                    val content = NotebookDetailItemContent(items, scope, store, notebookId, editValue, pendingEdit)
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Rows are keyed by item id, so per-row state such as a swipe stays with
                        // its item when the list changes.
                        items(items.size, key = { items[it].id }) { i -> content(this, i) }
                    }
                }
            }
            if (notebook != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = newItemText,
                        onValueChange = { newItemText = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("添加条目") }
                    )
                    // The click captures the trimmed text before clearing the field; being
                    // disabled for blank text, the button never sends an empty item.
                    IconButton(
                        onClick = {
                            val t = newItemText.trim()
                            newItemText = ""
                            scope.launch { addNotebookItem(store, notebookId, t) }
                        },
                        enabled = newItemText.isNotBlank()
                    ) { Icon(Icons.AutoMirrored.Filled.Send, "添加") }
                }
            }
        }
    }

    // Any notice from the store shows in a dialog, and both dismissing and OK clear it in the
    // store.
    notice?.let { msg ->
        AlertDialog(
            onDismissRequest = { store.clearNotice() },
            title = ComposableSingletons.hintText,
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { store.clearNotice() }, content = ComposableSingletons.okText) }
        )
    }

    // Input is capped at 40 characters, and the rename runs only after the dialog has closed.
    if (showRename) {
        // A blank title gets the same message as the create dialog; the rename dialog stays open.
        AlertDialog(
            onDismissRequest = { showRename = false },
            title = ComposableSingletons.renameNotebookText,
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it.take(40) },
                    label = ComposableSingletons.notebookTitleText,
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val t = renameText.trim()
                    if (t.isEmpty()) { store.report("标题不能为空"); return@TextButton }
                    showRename = false
                    scope.launch { renameNotebook(store, notebookId, t) }
                }, content = ComposableSingletons.saveText)
            },
            dismissButton = { TextButton(onClick = { showRename = false }, content = ComposableSingletons.cancelText) }
        )
    }

    // The title is read at display time, so it shows an empty name if the notebook has vanished;
    // deleteNotebook receives onBack.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除「${notebook?.title ?: ""}」?") },
            text = ComposableSingletons.deleteWarningText,
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { deleteNotebook(store, notebookId, onBack) }
                }, content = ComposableSingletons.deleteButtonText)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = ComposableSingletons.cancelButtonText) }
        )
    }

    // Re-picking the current status launches nothing; closing the dialog is left to onDismiss.
    if (showStatusPicker && notebook != null) {
        NotebookStatusDialog(
            status = notebook.status,
            onPick = { s -> if (s != notebook.status) scope.launch { updateNotebookStatus(store, notebookId, s) } },
            onDismiss = { showStatusPicker = false }
        )
    }

    // Saving blank content deletes the entry.
    pendingEdit.value?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingEdit.value = null },
            title = ComposableSingletons.editEntryText,
            text = {
                OutlinedTextField(
                    value = editValue.value,
                    onValueChange = { editValue.value = it },
                    label = ComposableSingletons.entryContentText
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val c = editValue.value.trim()
                    pendingEdit.value = null
                    scope.launch {
                        // target is the item held in pendingEdit when the dialog opened, so the
                        // update or delete applies to that item, not to one read again from the
                        // list.
                        if (c.isEmpty()) deleteNotebookItem(store, notebookId, target)
                        else updateNotebookItem(store, notebookId, target, c)
                    }
                }, content = ComposableSingletons.saveButtonText)
            },
            dismissButton = { TextButton(onClick = { pendingEdit.value = null }, content = ComposableSingletons.cancelEditText) }
        )
    }
}

/** 一条条目:点击编辑,向左滑删除。 */
@Composable
internal fun NotebookItemRow(item: NotebookItem, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Each row gets its own swipe state, and only end-to-start swipes are enabled; onDismiss
    // forwards to onDelete, so removing the item is up to the caller.
    SwipeToDismissBox(
        state = rememberSwipeToDismissBoxState(),
        backgroundContent = ComposableSingletons.swipeDeleteContent,
        modifier = Modifier.padding(horizontal = 12.dp),
        enableDismissFromStartToEnd = false,
        onDismiss = { onDelete() }
    ) {
        // The surface background covers the swipe background content until the row moves; a click
        // opens editing.
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = onEdit)
                .padding(horizontal = 8.dp, vertical = 10.dp)
        ) {
            Text(item.content, style = MaterialTheme.typography.bodyLarge)
            Text(
                FormatHelpers.relativeTime(item.createdAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
    }
}
