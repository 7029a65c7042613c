/*
 * Lets the user pick a notebook in a bottom sheet. The sheet builds a private NotebooksStore for
 * the given api, refreshes it once, and lists its notebooks. A spinner shows until either a list
 * or a notice arrives, and an empty result shows the notice or a placeholder. Tapping a row hands
 * that notebook to onPick, and the sheet never closes itself: dismissal goes through onDismiss.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.net.ApiClient
import com.veldetec.autodev.store.NotebooksStore

/** 聊天输入栏「插入记事本」:列出记事本,选中一本交给 [onPick]。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotebookPickerSheet(api: ApiClient, onPick: (Notebook) -> Unit, onDismiss: () -> Unit) {
    // Only the api is handed in here; an unauthorized answer surfaces on the next screen load.
    val store = remember(api) { NotebooksStore(api) {} }
    val notebooks by store.notebooks.collectAsState()
    val notice by store.notice.collectAsState()
    // Keyed on the store, which is remembered per api, so the refresh runs once per api.
    LaunchedEffect(store) { store.refresh() }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            "插入记事本",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
        val list = notebooks
        when {
            // The spinner shows only while both are null, so a notice without a list ends it and
            // is shown as the message below.
            list == null && notice == null ->
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Covers both a null list with a notice and an empty list, which falls back to the
            // placeholder when no notice exists.
            list.isNullOrEmpty() -> Text(
                notice ?: "还没有记事本",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp)
            )
            else -> LazyColumn(modifier = Modifier.padding(bottom = 16.dp)) {
                // Long press does nothing here, and the status control also picks the notebook
                // instead of changing its status.
                items(list, key = { it.id }) { nb ->
                    NotebookRow(nb = nb, onClick = { onPick(nb) }, onLongClick = {}, onChangeStatus = { onPick(nb) })
                }
            }
        }
    }
}
