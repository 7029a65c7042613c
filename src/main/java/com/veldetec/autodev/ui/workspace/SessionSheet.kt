/*
 * Shows the current workspace's sessions in a modal bottom sheet. The header holds the project
 * name and a new-session button, which closes the sheet only when `createSession()` returns true.
 * Tapping a row selects that session and closes the sheet. Swiping a row from end to start does
 * not delete it: it stores the session in `pendingDelete` and springs the row back. A confirmation
 * dialog, drawn outside the sheet, then launches `deleteSession`.
 */
package com.veldetec.autodev.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.model.FormatHelpers
import com.veldetec.autodev.model.SessionMeta
import com.veldetec.autodev.store.WorkspaceStore
import kotlinx.coroutines.launch

// 会话列表：点选切换，「新建」创建，左滑删除（确认后执行）。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionSheet(store: WorkspaceStore, onDismiss: () -> Unit) {
    // Create and delete run in this composition scope, so they are cancelled if the sheet leaves
    // composition first.
    val scope = rememberCoroutineScope()
    val sessions by store.sessions.collectAsState()
    val activeSessionId by store.activeSessionId.collectAsState()
    var pendingDelete by remember { mutableStateOf<SessionMeta?>(null) }
    var creating by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The store's `detail` is collected inline, so the header title follows its
            // `displayName`.
            Text(
                store.detail.collectAsState().value.displayName,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // `creating` disables the button until the launch finishes, which blocks duplicate
            // creates. The `finally` re-enables it even if `createSession` throws.
            TextButton(
                onClick = {
                    creating = true
                    scope.launch {
                        try { if (store.createSession()) onDismiss() } finally { creating = false }
                    }
                },
                enabled = !creating,
                content = `ComposableSingletons$SessionSheetKt`.newSessionButton,
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Keying by session id keeps each row's swipe state attached to its session when the
            // list reorders or loses an item.
            items(sessions, key = { it.id }) { meta ->
                val swipe = rememberSwipeToDismissBoxState()
                // Only end-to-start swipes are enabled. On dismiss, the row is recorded for
                // confirmation and `reset()` slides it back, so the list never drops a row before
                // the user confirms.
                SwipeToDismissBox(
                    state = swipe,
                    backgroundContent = `ComposableSingletons$SessionSheetKt`.swipeDeleteBackground,
                    enableDismissFromStartToEnd = false,
                    onDismiss = {
                        pendingDelete = meta
                        scope.launch { swipe.reset() }
                    },
                ) {
                    // Selecting calls the store synchronously and then closes the sheet.
                    SessionRow(meta, selected = meta.id == activeSessionId) {
                        store.selectSession(meta.id)
                        onDismiss()
                    }
                }
            }
        }
    }

    // `pendingDelete` is cleared before the delete launches, so the dialog closes at once.
    // Cancelling only clears it, and the swiped row has already been reset.
    pendingDelete?.let { meta ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = `ComposableSingletons$SessionSheetKt`.deleteSessionTitle,
            text = { Text(meta.title) },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        scope.launch { store.deleteSession(meta.id) }
                    },
                    content = `ComposableSingletons$SessionSheetKt`.deleteButton,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingDelete = null },
                    content = `ComposableSingletons$SessionSheetKt`.cancelButton,
                )
            },
        )
    }
}

/**
 * Draws one session row: title on one line, then status and relative creation time. The selected
 * row gets a 10%-alpha primary tint and a semibold title. Clipping before the background and the
 * click rounds both the tint and the ripple.
 */
@Composable
private fun SessionRow(meta: SessionMeta, selected: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) colors.primary.copy(alpha = 0.1f) else colors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            meta.title,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Running sessions show this line in the primary color, and the others in
        // onSurfaceVariant.
        Text(
            "${meta.statusText} · ${FormatHelpers.relativeTime(meta.createdAt)}",
            color = if (meta.isRunning) colors.primary else colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
