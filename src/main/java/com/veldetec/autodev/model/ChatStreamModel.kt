/*
 * Holds a conversation's events and decides when each incoming event becomes visible. Events enter
 * through ingest, which handles partials and rewinds itself and passes the rest to publish.
 * publish either appends directly to events or collects them in staging behind a restartable
 * delayed job on scope. flushStaging merges staging according to the current phase: replay,
 * hydrated snapshot (optionally tail mode) or ordinary streaming. hydrate and expectReplay only
 * take effect while events is empty, so they must run before the first ingest. Every write to
 * events clears treeHeld so the next tree read rebuilds.
 */
package com.veldetec.autodev.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 对话流的**事件存储 + 一切增量写入规则**（事件存储与渲染解耦）。消息分页加载、订阅推送
 * **和中断重连补播回放**全部经这里写入：任何入口都按 `seq > lastMaxSeq` 防重、
 * [PartialState] 文本累加、[PendingSend] 撤销。`events` 由渲染层读取算出 tree/分页，
 * 渲染层不直接修改它。
 */
class ChatStreamModel(private val scope: CoroutineScope, private val clock: () -> Long) {

    /** 已落表事件（去重键 = seq）。渲染层读它算 tree / 分页，不直接修改。 */
    val events: MutableList<ChatEvent> = mutableListOf()

    /** 流式中途的分片（seq=0 的 partial 事件累加而成），不进 events；正式事件落地即清空。 */
    var partial: PartialState? = null
        private set

    /** 已落表最大 seq：ingest 只接收 `seq > lastMaxSeq` 的事件（hydrated 期间除外），防同一批消息双显。 */
    var lastMaxSeq: Int = 0
        private set

    /** 即发即显：发送即占位成气泡，对应的 user 事件落地时撤销。 */
    val pendingSends: MutableList<PendingSend> = mutableListOf()

    /** 快照覆盖时只接收比当前末尾更新的事件，而不是整段替换。 */
    var tailMode: Boolean = false

    /** 补播/快照把 staging 替换或批量并入 events 之后触发。 */
    var onReplayReplaced: (() -> Unit)? = null

    /** 段尾回调：[flushStaging] 把 staging 落进 [events] 之后触发。 */
    var onFlushed: (() -> Unit)? = null

    /** tail 模式下快照含 rewind 事件时，以该 rewind 的 seq 回调，供调用方重新同步。 */
    var onRewindResync: ((Int) -> Unit)? = null

    /** 落表前的待显缓冲（分批提交到 events，见 [publish]）。非空 = 有段在流式中途。 */
    val isStaging: Boolean get() = staging.isNotEmpty()

    /**
     * 对话树：全部已落表事件的投影，缓存到 events 下次变更为止（各写入点显式作废缓存）。
     * events 为空时不缓存。
     */
    val tree: ChatTree
        get() {
            // A cached tree is returned as is; otherwise one is built over a copy of events, so
            // later writes to events cannot change a tree already handed out.
            val held = treeHeld
            if (held != null) return held
            val kept = ChatTree(events.toList())
            if (events.isNotEmpty()) treeHeld = kept
            return kept
        }
    private var treeHeld: ChatTree? = null

    /**
     * Events accepted but not yet in events; publish fills it and flushLocked or the inline
     * hard-cap paths empty it into events.
     */
    private var staging: MutableList<ChatEvent> = mutableListOf()

    /** 普通流式缓冲的硬顶时刻：过了它就不再等，整段直落。 */
    private var stagingDeadline: Long? = null

    /** [hydrate] 灌入缓存后置位：下一批事件按快照覆盖处理（见 [flushLocked]）。 */
    private var hydrated = false

    /** [expectReplay] 之后置位：补播事件先全部缓冲，定案时一次并入。 */
    private var awaitingReplay = false

    /** 补播缓冲的硬顶时刻（首条补播事件 +10s）。 */
    private var replayDeadline: Long? = null

    /**
     * Time of the previous publish call; publish compares against it to decide between a direct
     * append and batching.
     */
    private var lastEventAt: Long? = null
    /**
     * At most one debounce job is pending: each newly staged event cancels it and launches a new
     * one, so the flush runs only after a quiet gap.
     */
    private var flushJob: Job? = null

    /** 对话切换/重开：清空事件、未落表片、待发送撤销与全部缓冲状态。 */
    fun reset() {
        // The pending job is cancelled too, otherwise a debounce could later flush stale staging
        // into the cleared conversation.
        events.clear()
        partial = null
        lastMaxSeq = 0
        pendingSends.clear()
        treeHeld = null
        staging.clear()
        stagingDeadline = null
        hydrated = false
        awaitingReplay = false
        replayDeadline = null
        tailMode = false
        flushJob?.cancel()
        flushJob = null
    }

    /** 补播结束：立刻冲刷缓冲；无缓冲时只复位补播/快照相位。 */
    fun finishReplay() {
        // Cancelled first so the debounce cannot run a second flush after this one.
        flushJob?.cancel()
        flushJob = null
        // With nothing staged, flushStaging would return before clearing any phase flags, so they
        // are reset here instead.
        if (staging.isEmpty()) {
            if (awaitingReplay) {
                awaitingReplay = false
                replayDeadline = null
            }
            hydrated = false
            return
        }
        flushStaging()
    }

    /** 把一页更早的历史插到 events 开头；只收比当前首条更早、且未出现过的正 seq。返回实际插入的事件。 */
    fun prependPage(page: List<ChatEvent>): List<ChatEvent> {
        val first = events.firstOrNull() ?: return emptyList()
        val firstSeq = first.seq
        val known = events.map { it.seq }.toSet()
        val seen = HashSet<Int>()
        // Example: first seq 10, page seqs [12, 3, 5, 3, 0] gives [3, 5]. 12 is not older, the
        // second 3 fails seen.add, and 0 is not positive.
        val added = page
            .filter { it.seq > 0 && it.seq < firstSeq && it.seq !in known && seen.add(it.seq) }
            .sortedBy { it.seq }
        if (added.isEmpty()) return emptyList()
        events.addAll(0, added)
        treeHeld = null
        return added
    }

    /** 用本地缓存的事件预填空列表；随后到达的事件按快照覆盖合并。 */
    fun hydrate(cached: List<ChatEvent>) {
        // lastMaxSeq comes from the cache's largest seq. While hydrated is set, ingest still
        // accepts events at or below it, because the snapshot flush reconciles them.
        if (cached.isNotEmpty() && events.isEmpty()) {
            hydrated = true
            events.addAll(cached)
            lastMaxSeq = cached.maxOfOrNull { it.seq } ?: 0
            treeHeld = null
        }
    }

    /** 登记即将到来的补播全量回放；只在会话本地尚无任何事件时登记。 */
    fun expectReplay() {
        if (events.isNotEmpty()) return
        awaitingReplay = true
    }

    // 输入条即发即显：echoSend 占位，发送失败时 rollbackSend 撤掉最近一条相同内容的占位。
    fun echoSend(text: String, images: List<String>, fileCount: Int = 0) { pendingSends += PendingSend(text, images, fileCount) }
    fun rollbackSend(text: String, images: List<String>, fileCount: Int = 0) {
        // Searching from the end removes only the newest identical placeholder, so earlier sends
        // with the same content stay shown.
        val i = pendingSends.indexOfLast { it.text == text && it.images == images && it.fileCount == fileCount }
        if (i != -1) pendingSends.removeAt(i)
    }

    /**
     * 单一写入入口：seq=0 的 partial 累加到 [partial]；rewind 截断到 keepSeq；
     * 其余事件按 `seq > lastMaxSeq` 防重后交给 [publish]，user 事件同时撤销对应的占位。
     */
    fun ingest(e: ChatEvent) {
        // A partial event whose seq is not 0 matches no branch below and is dropped.
        if (e.kind == "partial") {
            if (e.seq == 0) {
                val type = PartialType.from(e.data["ptype"].str)
                val text = e.data["text"].str ?: ""
                val toolName = e.data["toolName"].str
                val cur = partial
                // Same ptype keeps accumulating: "He" then "llo" gives "Hello". A different ptype
                // starts a new PartialState and discards the old text.
                if (cur != null && cur.ptype == type) {
                    cur.text += text
                    if (toolName != null) cur.toolName = toolName
                    partial = cur
                    return
                }
                partial = PartialState(type, text, toolName)
                return
            }
        } else if (e.kind == "rewind") {
            // In normal streaming the rewind applies at once. Example: events 1–8, staging [9],
            // keepSeq 5 leaves 1–5 followed by the rewind. During hydrate or replay the rewind is
            // only staged, and flushLocked handles it.
            if (!hydrated && !awaitingReplay) {
                val keepSeq = e.data["keepSeq"].int ?: 0
                // Events still buffered for the batch flush are cut along with the listed ones.
                val kept = (events + staging).filter { it.seq <= keepSeq }
                staging.clear()
                stagingDeadline = null
                events.clear()
                events.addAll(kept)
                events.add(e)
                // Later events must now exceed the rewind's seq, even if earlier seqs were higher.
                lastMaxSeq = e.seq
                treeHeld = null
                partial = null
                return
            }
            partial = null
            publish(e)
            return
        } else if (hydrated || e.seq > lastMaxSeq) {
            lastMaxSeq = maxOf(lastMaxSeq, e.seq)
            partial = null
            // Auto-compact user events never clear a placeholder. Otherwise the first placeholder
            // whose text equals displayUserText of the event text is removed, one per event.
            if (e.kind == "user" && e.data["autoCompact"].bool != true) {
                val text = e.data["text"].str
                if (text != null) {
                    val i = pendingSends.indexOfFirst { it.text == displayUserText(text) }
                    if (i >= 0) pendingSends.removeAt(i)
                }
            }
            publish(e)
            return
        }
    }

    /**
     * 把事件交给可见列表：补播期间缓冲到定案（1s 静默或 10s/20000 条硬顶）；快照覆盖期间
     * 缓冲 350ms；普通流式下间隔足够则直落，否则分批缓冲（150ms 静默或 1s/2000 条硬顶）。
     */
    private fun publish(e: ChatEvent) {
        val now = clock()
        val prevAt = lastEventAt
        lastEventAt = now
        if (awaitingReplay) {
            // The first staged replay event fixes the 10s hard limit. Each later event restarts
            // the 1s quiet timer, until the 20000th staged event or the deadline forces the inline
            // merge below.
            if (staging.isEmpty()) replayDeadline = 10_000 + now
            if (staging.size < 20_000 && now < (replayDeadline ?: now)) {
                staging.add(e)
                flushJob?.cancel()
                flushJob = scope.launch {
                    delay(1000L)
                    flushStaging()
                }
                return
            }
            flushJob?.cancel()
            staging.add(e)
            events.addAll(staging)
            staging.clear()
            replayDeadline = null
            awaitingReplay = false
            treeHeld = null
            return
        }
        if (hydrated) {
            staging.add(e)
            flushJob?.cancel()
            flushJob = scope.launch {
                delay(350L)
                flushStaging()
            }
            return
        }
        // Example: previous event at 1000 and this one at 1500 is a direct append; at 1200 it is
        // staged. The very first event into an empty list is always staged.
        if (events.isNotEmpty() && staging.isEmpty() && (prevAt == null || now - prevAt >= 400L)) {
            events.add(e)
            treeHeld = null
            return
        }
        // The deadline is set only when a batch starts, so a steady stream of events every 100ms
        // still lands at most about 1s later.
        if (staging.isEmpty()) stagingDeadline = 1000 + now
        if (staging.size < 2000 && now < (stagingDeadline ?: now)) {
            staging.add(e)
            flushJob?.cancel()
            flushJob = scope.launch {
                delay(150L)
                flushStaging()
            }
            return
        }
        // Hard cap reached: the whole batch, including this event, lands immediately without
        // waiting for the job.
        flushJob?.cancel()
        staging.add(e)
        events.addAll(staging)
        staging.clear()
        stagingDeadline = null
        treeHeld = null
    }

    /**
     * Runs from the debounce jobs and finishReplay. onFlushed fires in finally, so it fires even
     * when flushLocked throws, but never when staging was empty.
     */
    fun flushStaging() {
        if (staging.isEmpty()) return
        try {
            flushLocked()
        } finally {
            onFlushed?.invoke()
        }
    }

    private fun flushLocked() {
        if (staging.isEmpty()) return
        if (awaitingReplay) {
            // 补播定案：整批并入
            awaitingReplay = false
            replayDeadline = null
            events.addAll(staging)
            // Recomputed over the merged list, because replay events were buffered without being
            // compared against one another.
            lastMaxSeq = events.maxOfOrNull { it.seq } ?: lastMaxSeq
            treeHeld = null
            onReplayReplaced?.invoke()
            staging.clear()
            stagingDeadline = null
            return
        }
        if (hydrated) {
            hydrated = false
            if (tailMode) {
                val rewind = staging.lastOrNull { it.kind == "rewind" }
                if (rewind != null) {
                    // 截断到 keepSeq，再把缓冲中未出现过的 seq 连同 rewind 按 seq 顺序补上
                    val keepSeq = rewind.data["keepSeq"].int ?: 0
                    // Example: events 1–6, staging [4, 5, 7, rewind seq 8 keepSeq 5]. This leaves
                    // 1–5; 4 and 5 are already known, so [7, 8] is appended, and onRewindResync
                    // receives 8.
                    events.removeAll { it.seq > keepSeq }
                    // Drops an entry already carrying the rewind's own seq, so the rewind is not
                    // listed twice.
                    events.removeAll { it.seq == rewind.seq }
                    val known = events.mapTo(LinkedHashSet()) { it.seq }
                    val merged = (staging.filter { it !== rewind && known.add(it.seq) } + rewind).sortedBy { it.seq }
                    events.addAll(merged)
                    staging.clear()
                    stagingDeadline = null
                    treeHeld = null
                    lastMaxSeq = events.maxOfOrNull { it.seq } ?: rewind.seq
                    onReplayReplaced?.invoke()
                    onRewindResync?.invoke(rewind.seq)
                    return
                }
                // tail 模式只认比末尾更新、且未出现过的正 seq
                val tail = events.lastOrNull()?.seq ?: 0
                val known = events.mapTo(LinkedHashSet()) { it.seq }
                val fresh = staging.filter { it.seq > 0 && it.seq > tail && known.add(it.seq) }
                if (fresh.isNotEmpty()) {
                    events.addAll(fresh)
                    treeHeld = null
                    onReplayReplaced?.invoke()
                }
                staging.clear()
                stagingDeadline = null
                lastMaxSeq = events.maxOfOrNull { it.seq } ?: lastMaxSeq
                return
            }
            // 覆盖快照：与当前内容前缀一致时只追加多出的部分，否则整段替换
            val prefixMatches = (0 until minOf(events.size, staging.size)).all { i ->
                events[i].seq == staging[i].seq && events[i].kind == staging[i].kind
            }
            // Identical content: nothing changes and no callback fires.
            if (prefixMatches && staging.size == events.size) {
                staging.clear()
                stagingDeadline = null
                return
            }
            if (prefixMatches && staging.size > events.size) {
                events.addAll(staging.subList(events.size, staging.size))
            } else {
                events.clear()
                events.addAll(staging)
            }
            lastMaxSeq = events.maxOfOrNull { it.seq } ?: lastMaxSeq
            onReplayReplaced?.invoke()
        } else {
            // Ordinary batch: appended in arrival order with no seq filtering, since ingest
            // already deduplicated.
            events.addAll(staging)
        }
        staging.clear()
        stagingDeadline = null
        treeHeld = null
    }
}
