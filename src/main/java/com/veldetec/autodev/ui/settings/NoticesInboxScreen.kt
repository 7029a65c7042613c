/*
 * Shows a paged inbox of user notices: it loads the first page on first composition, appends
 * further pages using the last loaded notice as a cursor, and marks notices read locally before
 * telling the server. NoticesInboxScreen keeps all list and status data in remembered Compose
 * state, and its local functions change that state from coroutines on the composition's scope.
 * NoticeRow draws one notice and reports a tap back, and the screen turns that tap into a read
 * request. The screen picks the spinner, the error view or the list from loading, error and
 * whether any notices are held.
 */
package com.veldetec.autodev.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.InboxReadBody
import com.veldetec.autodev.model.UserNotice
import com.veldetec.autodev.model.UserNoticePage
import com.veldetec.autodev.net.Endpoints
import kotlinx.coroutines.launch

/**
 * 消息中心收件箱：分页列表，支持单条与全部标已读。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoticesInboxScreen(env: AppEnvironment, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds every page fetched so far in the order the server returned them; load replaces it and
    // loadMore appends to it.
    var notices by remember { mutableStateOf<List<UserNotice>>(emptyList()) }
    var hasMore by remember { mutableStateOf(false) }
    // Starts true so the first frame shows the spinner before the effect below has started load.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var loadingMore by remember { mutableStateOf(false) }

    // Replaces the list with the first page and clears error first, so a retry hides the old
    // message. If notices are already held, a failure leaves them on screen and the error text is
    // not shown, because the error view needs an empty list.
    fun load() {
        scope.launch {
            loading = true; error = null
            try {
                val page = env.auth.api
                    .request(Endpoints.inbox(), UserNoticePage.serializer())
                notices = page.items
                hasMore = page.hasMore
            } catch (e: Exception) {
                // Fallback text for exceptions that carry no message.
                error = e.message ?: "加载失败"
            } finally { loading = false }
        }
    }

    fun loadMore() {
        // Skips while either request is running, and returns when nothing is loaded, since there
        // is then no cursor to page from.
        if (loading || loadingMore) return
        val last = notices.lastOrNull() ?: return
        scope.launch {
            loadingMore = true
            try {
                // Asks for the page after the last loaded notice, passing its createdAt and id as
                // before and beforeId.
                val page = env.auth.api.request(
                    Endpoints.inbox(before = last.createdAt, beforeId = last.id),
                    UserNoticePage.serializer(),
                )
                // On failure the exception is dropped, so notices and hasMore stay as they were
                // and the load-more button stays available to try again.
                notices = notices + page.items
                hasMore = page.hasMore
            } catch (e: Exception) {} finally { loadingMore = false }
        }
    }

    fun markRead(n: UserNotice) {
        // Already-read notices are ignored, so tapping them again sends no request.
        if (n.readAt != null) return
        // 乐观更新本地已读态
        notices = notices.map { if (it.id == n.id) it.copy(readAt = System.currentTimeMillis().toDouble()) else it }
        // The request runs after the local update. An error is caught and dropped, and the local
        // read mark stays in place.
        scope.launch {
            try { env.auth.api.requestVoid(Endpoints.inboxRead(InboxReadBody(ids = listOf(n.id)))) } catch (e: Exception) {}
        }
    }

    fun markAllRead() {
        // One timestamp is shared by every notice marked here. The elvis keeps the existing readAt
        // on notices that were already read.
        val now = System.currentTimeMillis().toDouble()
        notices = notices.map { it.copy(readAt = it.readAt ?: now) }
        scope.launch {
            // Sends the all flag instead of a list of ids.
            try { env.auth.api.requestVoid(Endpoints.inboxRead(InboxReadBody(all = true))) } catch (e: Exception) {}
        }
    }

    // The Unit key makes load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    // Counted only over loaded notices and recomputed on each recomposition; it decides whether
    // the mark-all button is shown.
    val unreadCount = notices.count { it.readAt == null }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("消息中心") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") } },
                actions = {
                    if (unreadCount > 0) TextButton(onClick = { markAllRead() }) { Text("全部标已读") }
                },
            )
        },
    ) { inner ->
        when {
            // The spinner appears only while nothing is loaded, so a reload keeps an existing list
            // visible.
            loading && notices.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(inner), horizontalAlignment = Alignment.CenterHorizontally,
            ) { Spacer(Modifier.height(48.dp)); CircularProgressIndicator() }

            // The error view needs both an error and an empty list; its retry button calls load
            // again.
            error != null && notices.isEmpty() -> Column(Modifier.fillMaxSize().padding(inner).padding(24.dp)) {
                Text(error!!, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                Button(onClick = { load() }) { Text("重试") }
            }

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A placeholder card is shown when loading finished with no notices, ahead of the
                // footer.
                if (notices.isEmpty()) {
                    item {
                        SectionCard {
                            Text(
                                "暂无消息。后端上线通知推送后，这里会展示上线播报与相关提醒（当前无公告需求）。",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(16.dp),
                            )
                        }
                    }
                }
                // Keying rows by id lets them keep their identity when pages are appended or a
                // notice's readAt changes.
                items(notices, key = { it.id }) { n ->
                    NoticeRow(notice = n, onTap = { markRead(n) })
                }
                // Shown while the last response reported more pages, and disabled while a page
                // request is running.
                if (hasMore) {
                    item {
                        TextButton(
                            onClick = { loadMore() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !loadingMore,
                        ) { Text(if (loadingMore) "加载中…" else "加载更多") }
                    }
                }
                // The footer is always the last item, whether or not the list is empty.
                item {
                    Text(
                        "消息由后端诚实事实下发（未实现时收件箱为空，不伪造通知）。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(4.dp),
                    )
                }
            }
        }
    }
}

/**
 * Draws one notice as a card. The whole header row is tappable, and the caller decides what a tap
 * does.
 */
@Composable
private fun NoticeRow(notice: UserNotice, onTap: () -> Unit) {
    SectionCard {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onTap() }.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The red dot and the semibold title both depend on readAt being null, so both
            // disappear together once markRead stores the updated copy.
            if (notice.readAt == null) {
                Box(
                    Modifier.size(7.dp).clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.error),
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(
                notice.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (notice.readAt == null) FontWeight.SemiBold else null,
            )
            // The weighted spacer takes the free width and pushes the category label to the row's
            // right end.
            Spacer(Modifier.weight(1f))
            Text(
                notice.categoryLabel,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.12f))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        // The body line is drawn only when the notice has one.
        notice.body?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The creation time is formatted by fmtDateTime and placed below the body.
        Text(
            fmtDateTime(notice.createdAt),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
