/*
 * Conversation list screen backed by the IM store's conversation and loading flows, with a refresh
 * on entry. A search mode swaps the list for the colleague search, and picking a colleague leaves
 * search mode and opens the chat. Otherwise conversations are sorted and shown as rows. A long
 * press on a row stores the conversation in pendingDelete, which opens a confirm dialog that
 * deletes it and shows a toast.
 */
package com.veldetec.autodev.ui.im

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.FormatHelpers
import com.veldetec.autodev.model.ImConversation
import kotlinx.coroutines.launch

/** 私信会话列表: 按最后消息时间倒序, 未读角标, 长按删除; 右上角「发起新会话」搜同事。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImListScreen(env: AppEnvironment, onBack: () -> Unit, onOpenChat: (String, String?) -> Unit) {
    val conversations by env.im.conversations.collectAsState()
    val loading by env.im.loading.collectAsState()
    // The user is passed on as the State object itself, not its value.
    val user = env.auth.user.collectAsState()
    val pendingDelete = remember { mutableStateOf<ImConversation?>(null) }
    var searchMode by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The list is refreshed once per entry into the screen, not on recompositions.
    LaunchedEffect(Unit) { env.im.refreshConversations() }
    // While searching, system back and the top-bar back arrow both leave search mode instead of
    // leaving the screen.
    BackHandler(enabled = searchMode) { searchMode = false }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsImListScreen.messageTitle,
                navigationIcon = {
                    IconButton(onClick = { if (searchMode) searchMode = false else onBack() }, content = ComposableSingletonsImListScreen.backIcon)
                },
                actions = {
                    if (!searchMode) IconButton(onClick = { searchMode = true }, content = ComposableSingletonsImListScreen.addIcon)
                },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            val list = conversations
            when {
                searchMode -> ImContactSearchList(env, null, { c ->
                    searchMode = false
                    // If the contact's display name is empty, the first 8 characters of its id are
                    // passed as the name.
                    onOpenChat(c.id, c.displayName.ifEmpty { c.id.take(8) })
                }, Modifier.padding(horizontal = 16.dp))
                // A null list that is not loading shows nothing at all.
                list == null -> if (loading) CircularProgressIndicator(Modifier.align(Alignment.Center))
                list.isEmpty() -> Text(
                    "暂无会话",
                    Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> {
                    // Sorted again on each recomposition. Rows are keyed by peer id, so they keep
                    // their identity when the order changes.
                    val sorted = list.sortedWith(LastAtDescending)
                    val content = ConversationItemContent(sorted, onOpenChat, user, pendingDelete)
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(
                            sorted.size,
                            key = ItemKeyAt({ c: ImConversation -> c.peer.id }, sorted),
                            contentType = ItemContentTypeAt(NullContentType, sorted),
                        ) { with(content) { Content(it) } }
                    }
                }
            }
        }
    }

    // The dialog clears pendingDelete before the delete starts, so it closes at once; the result
    // is reported by a toast from deleteConversationAndToast.
    pendingDelete.value?.let { conv ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            text = ComposableSingletonsImListScreen.deleteWarningText,
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    scope.launch { deleteConversationAndToast(env, conv, context) }
                }, content = ComposableSingletonsImListScreen.deleteButtonText)
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }, content = ComposableSingletonsImListScreen.cancelButtonText)
            },
        )
    }
}

/** 会话行: 对端名、最后消息摘要(我发的加「我: 」)、时间与未读角标。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ImConversationRow(item: ImConversation, currentUserId: String?, onClick: () -> Unit, onLongClick: () -> Unit) {
    val last = item.lastMessage
    // With no signed-in user id, no message is treated as the user's own.
    val mine = currentUserId != null && last.from == currentUserId
    Column(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                item.peer.displayName.ifEmpty { item.peer.id.take(8) },
                Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Hidden when lastAt is 0 or negative; otherwise the value is converted to Double for
            // relativeTime.
            if (item.lastAt > 0) Text(
                FormatHelpers.relativeTime(item.lastAt.toDouble()),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                (if (mine) "我: " else "") + last.summary,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The badge is capped: 150 shows "99+" and 7 shows "7"; a count of zero shows no
            // badge.
            if (item.unread > 0) Badge { Text(if (item.unread > 99) "99+" else "${item.unread}") }
        }
    }
}
