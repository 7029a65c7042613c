/*
 * Colleague search list with a picker dialog built on it. Each change of the query restarts a
 * debounced first-page search. Reaching the last row while more results remain fetches the next
 * page at an offset equal to the number already loaded, and loading and total decide whether to
 * fetch again. The dialog keeps the current selection and hands it to onPick only when the user
 * confirms.
 */
package com.veldetec.autodev.ui.im

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.ImContact
import kotlinx.coroutines.delay

/** 搜同事: 输入即搜(防抖 300ms), 滚到底续页; 点选回调 [onSelect], [selectedId] 那一行打勾。 */
@Composable
fun ImContactSearchList(
    env: AppEnvironment,
    selectedId: String?,
    onSelect: (ImContact) -> Unit,
    modifier: Modifier = Modifier,
) {
    var query by remember { mutableStateOf("") }
    var contacts by remember { mutableStateOf<List<ImContact>>(emptyList()) }
    var total by remember { mutableIntStateOf(0) }
    // Starts as true because the first search runs as soon as the screen appears.
    var loading by remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    // The effect restarts on every query change and cancels the pending delay or request, so only
    // a query left unchanged for 300 ms is searched. The initial empty query is searched as well.
    LaunchedEffect(query) {
        delay(300)
        loading = true
        val resp = env.im.searchContacts(query.trim())
        // A null response is treated as an empty result with total 0, which also stops paging.
        contacts = resp?.items.orEmpty()
        total = resp?.total ?: 0
        loading = false
    }
    val atEnd by remember {
        // True when the last visible row is the last row. An empty list never matches, because
        // null is not equal to -1. The loading or empty-state row counts toward the total.
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 }
    }
    LaunchedEffect(atEnd, contacts.size, loading) {
        // Paging stops while a request is running or once the loaded count reaches total.
        if (!atEnd || loading || contacts.size >= total) return@LaunchedEffect
        loading = true
        env.im.searchContacts(query.trim(), offset = contacts.size)?.let { more ->
            contacts = contacts + more.items
            // An empty page sets total to the current size so paging stops even if the server's
            // total is larger; for example, with 40 loaded and a total of 50, an empty page makes
            // the total 40.
            total = if (more.items.isEmpty()) contacts.size else more.total
        }
        loading = false
    }
    Column(modifier) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = ComposableSingletonsImListScreen.searchHintText,
            leadingIcon = ComposableSingletonsImListScreen.searchIcon,
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton(onClick = { query = "" }, content = ComposableSingletonsImListScreen.clearSearchIcon) }
            },
        )
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth()) {
            // 行数与行内容取同一份名单(列表可能先于本函数重组而重新测量)
            val list = contacts
            // The row builder receives the same snapshot used for the count and the keys.
            val itemContent = ImContactSearchListItem(list, onSelect, selectedId)
            items(
                list.size,
                key = ItemKeyAt({ c: ImContact -> c.id }, list),
                contentType = ImContactSearchListContentTypeAt(ImContactSearchListDefaultContentType, list),
            ) { itemContent(this, it) }
            // The empty-state row appears only after loading has finished with no contacts.
            if (loading) item {
                Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.height(24.dp))
                }
            } else if (contacts.isEmpty()) item {
                Text("没有找到同事", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** 选一位同事(转发文件用): 先点选, 再按「发送」把所选交给 [onPick]。 */
@Composable
fun ImContactPickerDialog(env: AppEnvironment, onPick: (ImContact) -> Unit, onDismiss: () -> Unit) {
    // The selection lives in the dialog. Tapping a row only marks it, and the send button is
    // enabled once something is selected.
    var selected by remember { mutableStateOf<ImContact?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("分享给同事") },
        text = { ImContactSearchList(env, selected?.id, { selected = it }, Modifier.height(360.dp)) },
        confirmButton = {
            TextButton(onClick = { selected?.let(onPick) }, enabled = selected != null) { Text("发送") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsImChatScreen.cancelButton) },
    )
}
