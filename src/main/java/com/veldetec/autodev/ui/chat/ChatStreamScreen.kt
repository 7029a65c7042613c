/*
 * Renders the active session's chat stream with Compose. ChatStreamView reads the store's flows
 * and picks one screen: a loading spinner, a no-session prompt, a new-session placeholder, or the
 * message list. ChatList lays its rows out in this order: an older-messages header, the top items,
 * the pending sends, then either a streaming text tail or a heartbeat, and finally a bottom
 * anchor. Every view of the mutable stream and tree is copied again only when streamVersion
 * changes, so the store must bump streamVersion after each mutation. ChatList also keeps the view
 * pinned to the bottom, loads older pages at the top, and returns to an anchor row after a page is
 * merged.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.autodev.model.ChatEvent
import com.veldetec.autodev.model.PartialType
import com.veldetec.autodev.model.SimpleItem
import com.veldetec.autodev.store.WorkspaceStore
import com.veldetec.autodev.ui.shared.BlinkingCursor
import com.veldetec.autodev.ui.shared.BottomAnchor
import com.veldetec.autodev.ui.shared.BrandMark
import com.veldetec.autodev.ui.shared.GlassLoadingIndicator
import com.veldetec.autodev.ui.shared.HeartbeatTail
import com.veldetec.autodev.ui.theme.LocalExtraColors
import com.veldetec.autodev.ui.theme.Radii
import com.veldetec.autodev.ui.theme.monoFont

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ChatStreamView(store: WorkspaceStore, onForwardFile: ((ChatEvent, Int) -> Unit)? = null) {
    // The scope is used only to launch createChatSession from the empty-sessions button, so that
    // work is tied to this composition.
    val scope = rememberCoroutineScope()
    val streamVersion by store.streamVersion.collectAsState()
    val activeSessionId by store.activeSessionId.collectAsState()
    val loaded by store.initialLoaded.collectAsState()
    val sessions by store.sessions.collectAsState()

    val stream = store.stream
    val tree = stream.tree
    // hadContent is copied from hasContent inside an effect, so it lags by one composition. The
    // session-switch effect reads it to choose its delay.
    var hadContent by remember { mutableStateOf(false) }
    // The copies are keyed on streamVersion. The stream and tree are mutated in place, and the UI
    // sees those changes only after the store bumps the version.
    val topItems = remember(streamVersion) { tree.simpleTop.toList() }
    val pendingSends = remember(streamVersion) { stream.pendingSends.toList() }
    val partial = remember(streamVersion) {
        // Only TEXT partials are kept. A partial of any other type is dropped here, so it neither
        // counts as content nor renders a tail.
        stream.partial?.let { p -> if (p.ptype == PartialType.TEXT) p else null }
    }
    val hasContent = topItems.isNotEmpty() || pendingSends.isNotEmpty() || partial != null
    LaunchedEffect(hasContent) { hadContent = hasContent }

    // 切换会话后先短暂显示加载，再揭示内容。
    val windowSettled = remember(activeSessionId) { mutableStateOf(false) }
    LaunchedEffect(activeSessionId) {
        windowSettled.value = false
        // A switch made while content was showing waits 250 ms; otherwise it waits 450 ms before
        // the content is revealed.
        delay(if (hadContent) 250L else 450L)
        windowSettled.value = true
    }

    // This shows a spinner instead of the new-session placeholder when nothing is in memory yet
    // but the stream is staging or the metadata reports messages. For example, msgCount 3 with an
    // empty tree counts as loading.
    val loading = !hasContent &&
        (stream.isStaging || (store.activeMeta?.msgCount ?: 0) > 0)

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The branches are checked in order: first the settle window, then the initial load, then
        // no active session, then loading, then an empty session, and the list comes last.
        when {
            !windowSettled.value -> LoadingBox()
            !loaded -> LoadingBox()
            activeSessionId == null -> EmptySessionsState(
                hasSessions = sessions.isNotEmpty(),
                serverOnline = store.serverOnline,
                onCreate = { scope.launch { store.createChatSession() } },
            )
            loading -> LoadingBox()
            !hasContent -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("新会话", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(6.dp))
                Text(
                    "发送第一条消息开始",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            else -> ChatList(store, onForwardFile)
        }
    }
}

@Composable
private fun LoadingBox() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        GlassLoadingIndicator()
    }
}

/**
 * ChatList builds the same snapshots as ChatStreamView on its own, because it subscribes to
 * streamVersion separately.
 */
@Composable
private fun ChatList(store: WorkspaceStore, onForwardFile: ((ChatEvent, Int) -> Unit)? = null) {
    val streamVersion by store.streamVersion.collectAsState()
    val scrollTick by store.scrollTick.collectAsState()
    val olderLoading by store.olderLoading.collectAsState()
    val olderHasMore by store.olderHasMore.collectAsState()
    val pendingOlder by store.pendingOlder.collectAsState()
    val olderAnchorId by store.olderAnchorId.collectAsState()
    val sessions by store.sessions.collectAsState()
    val activeSessionId by store.activeSessionId.collectAsState()
    // The running state comes from the collected sessions list. This way the composable recomposes
    // when that list changes.
    val activeMeta = sessions.firstOrNull { it.id == activeSessionId }
    val isRunning = activeMeta?.isRunning == true
    val isIdle = !isRunning

    val stream = store.stream
    val tree = stream.tree
    val density = LocalDensity.current
    // This is the near-bottom threshold in pixels. At a density of 2.0, 80 dp becomes 160 px.
    val nearPx = with(density) { 80.dp.toPx() }

    val topItems = remember(streamVersion) { tree.simpleTop.toList() }
    val pendingSends = remember(streamVersion) { stream.pendingSends.toList() }
    val partial = remember(streamVersion) {
        stream.partial?.let { p -> if (p.ptype == PartialType.TEXT) p else null }
    }
    val hasContent = topItems.isNotEmpty() || pendingSends.isNotEmpty() || partial != null
    // The value is true when the last top item is a segment whose newest event has not ended its
    // turn according to the tree. That hides the heartbeat row below.
    val assistantStillOpen = remember(streamVersion) {
        val n = topItems.lastOrNull()
        val lastEv = if (n is SimpleItem.Segment) n.events.lastOrNull() else null
        n is SimpleItem.Segment && lastEv != null && !tree.turnEnded(lastEv.seq)
    }
    // This must match the tail condition inside the LazyColumn, because tailIndex counts that row.
    val showViewportFooter = partial != null || (isRunning && !store.awaitingAnswer && !assistantStillOpen)

    // The count is header plus items plus pending sends plus the optional footer, which is the
    // index of the bottom anchor. For example, 5 items, 1 pending send and a footer give 8: header
    // 0, items 1–5, pending 6, footer 7, anchor 8.
    val tailIndex = topItems.size + 1 + pendingSends.size + if (showViewportFooter) 1 else 0
    // There is no key here, so tailIndex sets the start position only on first composition. Later
    // growth is handled by the scroll effects.
    val listState = remember { LazyListState(tailIndex.coerceAtLeast(0)) }

    // stickBottom decides whether new content pulls the view down. armed stops loadOlder from
    // firing again while the top row stays visible.
    val stickBottom = remember { mutableStateOf(true) }
    val settledFirstMount = remember { mutableStateOf(false) }
    val armed = remember { mutableStateOf(true) }
    val lastContentMutateMs = remember { mutableLongStateOf(0L) }

    // 末项底边距视口底不超过 80dp 视为贴底；无可见项时也算贴底。
    val nearBottom by remember {
        derivedStateOf {
            val lastItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            if (lastItem != null) {
                // The gap is measured from the last visible row's bottom edge to the viewport end.
                // For example, with an end of 2000 and a row at offset 1850 with size 100, the gap
                // is 50, which is at most 160, so the view counts as near the bottom.
                listState.layoutInfo.viewportEndOffset - (lastItem.offset + lastItem.size) <= nearPx
            } else {
                true
            }
        }
    }

    // 记录内容变更时间，用于区分内容增长造成的位移与用户滚动。
    LaunchedEffect(streamVersion) {
        // streamVersion 0 is not stamped, so the starting value does not count as a content
        // change.
        if (streamVersion > 0) lastContentMutateMs.longValue = System.currentTimeMillis()
    }
    // 贴底时保持跟底；离底且距上次内容变更超过 80ms 才视为用户滚离。
    LaunchedEffect(nearBottom, streamVersion) {
        if (nearBottom) {
            stickBottom.value = true
        } else {
            // Content growth can briefly push the last row off the bottom. Only a gap that appears
            // more than 80 ms after the last version bump unpins the view.
            if (System.currentTimeMillis() - lastContentMutateMs.longValue > 80L) {
                stickBottom.value = false
            }
        }
    }

    // 跟底：streamVersion 变化时若仍贴底则滚到末尾（首次变更跳过）。
    LaunchedEffect(streamVersion) {
        // The first positive version after mount is skipped, because the list already opened at
        // tailIndex.
        if (streamVersion <= 0) return@LaunchedEffect
        if (!settledFirstMount.value) {
            settledFirstMount.value = true
            return@LaunchedEffect
        }
        // lastIndex reads totalItemsCount from the last layout, so the new rows may not be counted
        // yet.
        if (stickBottom.value && hasContent) listState.scrollToItem(lastIndex(listState))
    }

    // scrollTick：立即跟底请求。
    LaunchedEffect(scrollTick) {
        // The starting tick of 0 is ignored, so this effect scrolls only when a request arrives.
        if (scrollTick <= 0) return@LaunchedEffect
        stickBottom.value = true
        listState.scrollToItem(lastIndex(listState))
        // 等一帧让布局稳定后再补滚一次
        withFrameNanos { }
        // The second scroll reaches rows that were added by the layout pass after the first
        // scroll.
        listState.scrollToItem(lastIndex(listState))
    }

    // 滚到顶部时触发加载更早消息；离开顶部后重新布防。
    LaunchedEffect(listState) {
        // Only the index matters here. Reaching row 0, the older-messages header, triggers
        // loadOlder.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }.collect { (index, _) ->
            if (index == 0) {
                if (armed.value) {
                    // The flag is disarmed before the call, so further emissions while row 0 stays
                    // visible do not request again. It is rearmed once the first visible index
                    // moves off 0.
                    armed.value = false
                    store.loadOlder()
                }
            } else {
                armed.value = true
            }
        }
    }

    // 等滚动停下（最多 5 秒）再应用待合入的更早一页。
    LaunchedEffect(pendingOlder) {
        if (pendingOlder == null) return@LaunchedEffect
        val startMs = System.currentTimeMillis()
        // The loop waits until scrolling has stopped across a 250 ms recheck, polling every 50 ms
        // while a scroll is in progress. After 5 seconds it stops waiting regardless.
        while (System.currentTimeMillis() - startMs < 5_000L) {
            if (!listState.isScrollInProgress) {
                delay(250L)
                if (!listState.isScrollInProgress) break
            } else {
                delay(50L)
            }
        }
        // The page is applied even when the timeout ended the wait, so a pending page is never
        // left unmerged.
        store.applyPendingOlderPage()
    }

    LaunchedEffect(olderAnchorId) {
        val anchorId = olderAnchorId ?: return@LaunchedEffect
        // Following the bottom is turned off first, so the streamVersion effect does not pull the
        // view away from the anchor.
        stickBottom.value = false
        // The row index is offset by 1 for the header. An id that is not found gives -1, which
        // makes a target of 0, and the check below skips it.
        val idx = topItems.indexOfFirst { it.id == anchorId }
        val targetRow = idx + 1
        if (targetRow >= 1) listState.scrollToItem(targetRow, 0)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "older-header", contentType = "header") {
            // The spinner shows both while a page is being fetched and while a fetched page waits
            // for scrolling to stop.
            OlderHeader(olderLoading || pendingOlder != null, !olderHasMore, topItems.isNotEmpty())
        }
        for (item in topItems) {
            when (item) {
                is SimpleItem.Event -> item(key = item.id, contentType = "event") {
                    EventView(
                        ev = item.event,
                        tree = tree,
                        onRewind = { store.rewind(it) },
                        isIdle = isIdle,
                        store = store,
                        onForwardFile = onForwardFile,
                    )
                }
                is SimpleItem.Segment -> item(key = item.id, contentType = "segment") {
                    SimpleSegmentRow(
                        segment = item.events,
                        tree = tree,
                        isRunning = !isIdle && isLastSegment(topItems, item),
                        onRewind = { store.rewind(it) },
                        isIdle = isIdle,
                        store = store,
                        onForwardFile = onForwardFile,
                    )
                }
            }
        }
        for ((index, send) in pendingSends.withIndex()) {
            // The key combines the position with the text hash, so identical texts at different
            // positions still get distinct keys.
            item(key = "p$index-${send.text.hashCode()}", contentType = "pending") {
                PendingSendBubble(send.text, send.images, send.fileCount)
            }
        }
        if (partial != null) {
            item(key = "partial-tail", contentType = "tail") {
                // 流式中的文字：Markdown 渲染加闪烁光标。
                Column {
                    MarkdownView(partial.text)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BlinkingCursor()
                        Text(
                            "输入中",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        } else if (isRunning && !store.awaitingAnswer && !assistantStillOpen) {
            item(key = "heartbeat", contentType = "tail") {
                HeartbeatTail()
            }
        }
        // The anchor is always the last row, and it is the target of lastIndex.
        item(key = "bottom-anchor", contentType = "anchor") {
            BottomAnchor()
        }
    }
}

@Composable
private fun OlderHeader(loading: Boolean, exhausted: Boolean, hasContent: Boolean) {
    // When not loading, the header is empty unless the history is exhausted and there is content
    // to sit above.
    if (loading) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp)
            Spacer(Modifier.padding(start = 8.dp))
            Text(
                "加载更早…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = monoFont,
            )
        }
    } else if (exhausted && hasContent) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "没有更早的消息",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun PendingSendBubble(text: String, images: List<String>, fileCount: Int) {
    // A send with no text, no images and no files renders nothing, so it takes up no space in the
    // list.
    if (text.isEmpty() && images.isEmpty() && fileCount <= 0) return
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(Radii.bubble))
                .background(LocalExtraColors.current.bubble)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (text.isNotEmpty()) {
                Text(text, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
            if (images.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                DataUrlImageRow(images)
            }
            // Only the number of attached files is shown, not their names.
            if (fileCount > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "📎 附件 $fileCount 个",
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun EmptySessionsState(
    hasSessions: Boolean,
    serverOnline: Boolean,
    onCreate: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandMark(44)
        Spacer(Modifier.height(16.dp))
        Text(
            if (hasSessions) "从左上角会话列表选择,或新建会话" else "开始一次开发会话",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text("描述要做的修改,助手会在开发服务器上执行", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(20.dp))
        // The create button is disabled while the server is offline, so onCreate cannot fire then.
        Button(onClick = onCreate, enabled = serverOnline) {
            Icon(Icons.Filled.Add, contentDescription = null)
            Spacer(Modifier.height(0.dp))
            Text("  新建会话")
        }
    }
}

/**
 * This is the last row index from the latest layout. An empty layout gives total 0, which is
 * clamped to 0.
 */
private fun lastIndex(listState: LazyListState): Int {
    val total = listState.layoutInfo.totalItemsCount
    return (total - 1).coerceAtLeast(0)
}

// segment 是否为列表最后一项。
private fun isLastSegment(items: List<SimpleItem>, segment: SimpleItem.Segment): Boolean {
    // An empty list gives null, which never equals a segment id, so the result is false.
    val last = items.lastOrNull()
    return last?.id == segment.id
}
