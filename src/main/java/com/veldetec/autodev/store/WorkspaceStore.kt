/*
 * Keeps one project's workspace state in observable flows and drives it from the server: sessions,
 * the active session, the chat stream, notices, blocking dialogs and file downloads. Selecting a
 * session resets the ChatStreamModel, fills it from the cached tail and opens SSE after the
 * highest cached seq. Incoming events go into the stream, are mirrored into SessionEventCache and
 * correct the active session's status. start() must run first, since no stream opens until it sets
 * started, and it begins polling that stop() cancels. Coroutines run in the injected scope, and
 * their results are dropped once the active session has changed.
 */
package com.veldetec.autodev.store

import android.util.Log
import com.veldetec.autodev.model.ChatAttach
import com.veldetec.autodev.model.ChatEvent
import com.veldetec.autodev.model.ChatStreamModel
import com.veldetec.autodev.model.ComputeStatus
import com.veldetec.autodev.model.CreateSessionResponse
import com.veldetec.autodev.model.EventPageResponse
import com.veldetec.autodev.model.EventPayload
import com.veldetec.autodev.model.FileEntryDto
import com.veldetec.autodev.model.FileSearchResponse
import com.veldetec.autodev.model.OkResponse
import com.veldetec.autodev.model.OssUploadTicketBody
import com.veldetec.autodev.model.OssUploadTicketResponse
import com.veldetec.autodev.model.Project
import com.veldetec.autodev.model.ProjectDetailResponse
import com.veldetec.autodev.model.RespondRequest
import com.veldetec.autodev.model.SendFileBody
import com.veldetec.autodev.model.SessionEventCache
import com.veldetec.autodev.model.SessionMeta
import com.veldetec.autodev.model.SessionsResponse
import com.veldetec.autodev.model.get
import com.veldetec.autodev.model.payload
import com.veldetec.autodev.model.str
import com.veldetec.autodev.net.ApiClient
import com.veldetec.autodev.net.ApiError
import com.veldetec.autodev.net.Endpoints
import com.veldetec.autodev.net.HttpFetch
import com.veldetec.autodev.net.SseClient
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable

/**
 * 按下载产物的扩展名路由预览通道；无法预览 → null，由调用方走分享。
 * 只看最后一段扩展名且大小写不敏感。
 */
fun deliveryPreviewKindOf(name: String): DeliveryPreviewKind? = when (
    name.substringAfterLast('.', "").lowercase()
) {
    "md", "markdown" -> DeliveryPreviewKind.MD
    "txt" -> DeliveryPreviewKind.TXT
    "png", "jpg", "jpeg", "gif", "webp", "bmp", "svg" -> DeliveryPreviewKind.IMG
    "csv", "xlsx", "xls", "docx" -> DeliveryPreviewKind.OFFICE
    "pdf" -> DeliveryPreviewKind.PDF
    "html", "htm" -> DeliveryPreviewKind.HTML
    else -> null
}

/**
 * All work is launched in scope, and onUnauthorized is called for unauthorized API or SSE failures
 * instead of posting a notice.
 */
class WorkspaceStore(
    val project: Project,
    val api: ApiClient,
    private val prefs: AppPrefs,
    internal val cache: SessionEventCache,
    private val scope: CoroutineScope,
    internal val onUnauthorized: () -> Unit,
) {
    private val _detail = MutableStateFlow(project)
    val detail: StateFlow<Project> = _detail
    private val _sessions = MutableStateFlow<List<SessionMeta>>(emptyList())
    val sessions: StateFlow<List<SessionMeta>> = _sessions
    /**
     * Internal so extension functions can check it; asynchronous paths compare against it and give
     * up when the user has switched sessions meanwhile.
     */
    internal val _activeSessionId = MutableStateFlow<String?>(null)
    val activeSessionId: StateFlow<String?> = _activeSessionId

    private val _cardInputFocused = MutableStateFlow(false)
    val cardInputFocused = _cardInputFocused.asStateFlow()
    fun setCardInputFocused(v: Boolean) { _cardInputFocused.value = v }

    internal val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice
    private val _concurrencyBlock = MutableStateFlow<String?>(null)
    val concurrencyBlock: StateFlow<String?> = _concurrencyBlock
    private val _computeBlock = MutableStateFlow<ComputeStatus?>(null)
    val computeBlock: StateFlow<ComputeStatus?> = _computeBlock
    private val _draftRequest = MutableStateFlow<String?>(null)
    val draftRequest: StateFlow<String?> = _draftRequest
    internal val _pendingShare = MutableStateFlow<File?>(null)
    val pendingShare: StateFlow<File?> = _pendingShare
    internal val _pendingPreview = MutableStateFlow<PendingDeliveryPreview?>(null)
    val pendingPreview: StateFlow<PendingDeliveryPreview?> = _pendingPreview
    internal val _deliveringFile = MutableStateFlow(false)
    val deliveringFile: StateFlow<Boolean> = _deliveringFile
    /**
     * Pair of (event seq, file index) for the download in progress, or null when none is running.
     */
    internal val _deliveringTarget = MutableStateFlow<Pair<Int, Int>?>(null)
    val deliveringTarget: StateFlow<Pair<Int, Int>?> = _deliveringTarget
    /**
     * Null until the first progress callback, and reset to null when the download ends.
     */
    internal val _deliveryProgress = MutableStateFlow<Float?>(null)
    val deliveryProgress: StateFlow<Float?> = _deliveryProgress
    /**
     * Only changes matter: it is incremented when a send starts and after a rewind request
     * succeeds.
     */
    private val _scrollTick = MutableStateFlow(0)
    val scrollTick: StateFlow<Int> = _scrollTick

    /**
     * Incremented on every change to the stream so observers can re-read it; the value itself
     * carries no meaning.
     */
    val streamVersion = MutableStateFlow(0L)
    private val _initialLoaded = MutableStateFlow(false)
    val initialLoaded: StateFlow<Boolean> = _initialLoaded
    private var pollJob: Job? = null
    /**
     * Set by start() and cleared by stop(); while false, selectSession only resets state and a
     * rewind resync is skipped.
     */
    private var started = false
    /**
     * Last account compute status and the time in milliseconds it was fetched, used by
     * ensureVoiceCompute with a 15-second staleness limit.
     */
    private var voiceCompute: ComputeStatus? = null
    private var voiceComputeAt = 0L

    val stream = ChatStreamModel(scope, workspaceStoreStreamClock)

    internal val sse = SseClient(api.sseCallFactory(), scope)

    /**
     * False until the SSE replay ends; status events arriving earlier are only remembered in
     * lastStatusEvent instead of being applied.
     */
    internal var replayDone = false
    /**
     * Holds just the newest pending status event, since each one overwrites the previous one.
     */
    internal var lastStatusEvent: ChatEvent? = null
    private var statusSettleJob: Job? = null

    private val _olderLoading = MutableStateFlow(false)
    val olderLoading: StateFlow<Boolean> = _olderLoading
    private val _olderHasMore = MutableStateFlow(true)
    val olderHasMore: StateFlow<Boolean> = _olderHasMore
    private var lastOlderFetchAt = 0L
    /**
     * A fetched page waits here until applyPendingOlderPage prepends it, so the caller decides
     * when the list changes.
     */
    private val _pendingOlder = MutableStateFlow<PendingOlderPage?>(null)
    val pendingOlder: StateFlow<PendingOlderPage?> = _pendingOlder
    private val _olderAnchorId = MutableStateFlow<String?>(null)
    val olderAnchorId: StateFlow<String?> = _olderAnchorId
    private val _ssePhase = MutableStateFlow<SseClient.Phase>(SseClient.Phase.Idle)
    val ssePhase: StateFlow<SseClient.Phase> = _ssePhase

    init {
        // On the stream's replay-replaced callback, the active session's cache is rewritten from
        // all stream events.
        stream.onReplayReplaced = {
            val sid = _activeSessionId.value
            if (sid != null) scope.launch { rewriteCachedEvents(sid) }
        }
        stream.onFlushed = { bumpStream() }
        // After a rewind the cache is rewritten and SSE restarts from seq, but only while the
        // store is started.
        stream.onRewindResync = { seq ->
            val sid = _activeSessionId.value
            if (sid != null && started) scope.launch { resyncAfterRewind(sid, seq) }
        }
        // From here on, status events apply at once; one held during replay is applied by the
        // settle timer that was scheduled when it arrived.
        sse.onReplayEnd = {
            stream.finishReplay()
            replayDone = true
            bumpStream()
        }
        // Both values are read before ingest, which may raise lastMaxSeq. A rewind at or below the
        // previous maximum rewinds history already shown, and only events above the previous
        // maximum are appended to the cache. Example: with lastMaxSeq 40, seq 41 is appended while
        // a repeated seq 38 is not. Partial events are never cached and do not restart the settle
        // timer.
        sse.onEvent = { event ->
            val isRewindApply = event.kind == "rewind" && event.seq <= stream.lastMaxSeq
            val prevMaxSeq = stream.lastMaxSeq
            stream.ingest(event)
            val sid = _activeSessionId.value
            if (event.kind != "partial" && sid != null) {
                when {
                    // A rewind changes earlier history, so the whole cache is rewritten instead of
                    // appended to.
                    event.kind == "rewind" ->
                        scope.launch { rewriteCachedEvents(sid) }
                    event.seq > prevMaxSeq ->
                        scope.launch { appendEvent(sid, event) }
                }
            }
            if (isRewindApply) {
                // The prompt of the rewound message goes back into the draft, unless it is missing
                // or empty.
                val prompt = event.data["prompt"].str
                if (!prompt.isNullOrEmpty()) _draftRequest.value = prompt
            }
            if (event.kind == "status") {
                if (replayDone) applyStatusEvent(event)
                else lastStatusEvent = event
            }
            if (event.kind != "partial") scheduleStatusSettle()
            bumpStream()
        }
        sse.onPhase = { _ssePhase.value = it }
        sse.onUnauthorized = { onUnauthorized() }
    }

    /**
     * Null when no session is active or the active id is missing from the last polled list;
     * running and queued then read as false.
     */
    val activeMeta: SessionMeta?
        get() = _sessions.value.firstOrNull { it.id == _activeSessionId.value }
    val running: Boolean get() = activeMeta?.isRunning ?: false
    val queued: Boolean get() = activeMeta?.status == "queued"

    /**
     * True only while the session runs and some question event has an id with no answer in the
     * tree and a turn that has not ended; a question without an id never counts.
     */
    val awaitingAnswer: Boolean
        get() {
            if (!running) return false
            val tree = stream.tree
            return stream.events.any { event ->
                event.kind == "question" &&
                    event.data["id"].str?.let { tree.answers[it] == null && !tree.turnEnded(event.seq) } == true
            }
        }

    val serverOnline: Boolean get() = _detail.value.serverOnline
    val uiVoice: Boolean get() = prefs.inputVoiceMode

    private fun bumpStream() {
        streamVersion.value++
    }
    /**
     * Debounce: each call cancels the previous job, so a held status is applied 250 ms after the
     * last non-partial event. While the stream is staging, the job reschedules itself instead of
     * applying.
     */
    private fun scheduleStatusSettle() {
        statusSettleJob?.cancel()
        statusSettleJob = scope.launch {
            delay(250)
            val pending = lastStatusEvent ?: return@launch
            if (stream.isStaging) {
                scheduleStatusSettle()
                return@launch
            }
            lastStatusEvent = null
            applyStatusEvent(pending)
        }
    }
    /**
     * Maps the server state to a list status and patches only the active session's entry locally;
     * the next successful poll replaces it with the server's list. Example: "background" sets
     * "running" and "error" sets "idle", while an unknown state or a missing active session
     * changes nothing.
     */
    private fun applyStatusEvent(event: ChatEvent) {
        val sid = _activeSessionId.value ?: return
        val state = event.data["state"].str ?: return
        val status = when (state) {
            "running", "background" -> "running"
            "finished", "interrupted", "error" -> "idle"
            else -> return
        }
        val index = _sessions.value.indexOfFirst { it.id == sid }
        if (index < 0) {
            Log.w(TAG, "status 收敛丢弃 state=$state:活跃会话不在列表(sid=${sid.take(12)})")
            return
        }
        val current = _sessions.value[index]
        if (current.status == status) return
        Log.i(TAG, "status 收敛 ${current.status} → $status (state=$state)")
        // A new list is assigned because changing the current list in place would leave the
        // StateFlow value equal to itself and emit nothing.
        val next = _sessions.value.toMutableList()
        next[index] = current.copy(status = status)
        _sessions.value = next
    }

    fun setUIVoice(on: Boolean) {
        prefs.inputVoiceMode = on
    }
    fun clearNotice() {
        _notice.value = null
    }
    fun clearConcurrencyBlock() {
        _concurrencyBlock.value = null
    }
    fun clearComputeBlock() {
        _computeBlock.value = null
    }

    /**
     * Runs in the background; a failed request leaves the cached status and its timestamp
     * untouched.
     */
    private fun prefetchVoiceCompute() {
        scope.launch {
            runCatching { api.request(Endpoints.computeStatus("account"), ComputeStatus.serializer()) }
                .getOrNull()?.let {
                    voiceCompute = it; voiceComputeAt = System.currentTimeMillis()
                }
        }
    }

    /**
     * Without a cached status it starts a prefetch and returns true, so the first use is never
     * blocked. A stale, unblocked status is refreshed in the background while true is returned. A
     * stale, blocked status is fetched again before deciding, and if that fetch fails the old
     * blocked status decides. Example: blocked at 0 s and asked again at 20 s, one request runs,
     * and an unblocked answer returns true. A refusal clears the notice and shows the compute
     * block.
     */
    suspend fun ensureVoiceCompute(): Boolean {
        val cached = voiceCompute
        if (cached == null) { prefetchVoiceCompute(); return true }
        val stale = System.currentTimeMillis() - voiceComputeAt > 15_000
        var status: ComputeStatus = cached
        if (cached.blocked && stale) {
            // A blocked, stale status is re-checked before refusing.
            val fresh = runCatching { api.request(Endpoints.computeStatus("account"), ComputeStatus.serializer()) }
                .getOrNull()
            if (fresh != null) {
                voiceCompute = fresh
                voiceComputeAt = System.currentTimeMillis()
                status = fresh
            }
        } else if (stale) {
            prefetchVoiceCompute()
        }
        if (!status.blocked) return true
        _notice.value = null
        _computeBlock.value = status
        return false
    }

    /**
     * Queries the project's compute status when projectId is given, otherwise the account's. A
     * server status is shown only when it is blocked; a failed query or an unblocked answer shows
     * ComputeStatus.fallback built from the message.
     */
    suspend fun presentComputeIssue(fallback: String?, projectId: String? = null) {
        val status = runCatching {
            api.request(
                Endpoints.computeStatus(if (projectId == null) "account" else "project", projectId),
                ComputeStatus.serializer(),
            )
        }.getOrNull()
        _notice.value = null
        _computeBlock.value = if (status?.blocked == true) status else ComputeStatus.fallback(fallback)
    }
    fun clearDraftRequest() {
        _draftRequest.value = null
    }

    fun requestDraft(text: String) {
        _draftRequest.value = text
    }
    fun report(text: String) {
        _notice.value = text
    }
    fun launchDetached(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(block = block)

    private fun isConcurrencyLimit(text: String?): Boolean =
        text != null && (text.contains("任务总数为") || text.startsWith("机器并发任务数已达上限"))

    /**
     * Returns a rewritten message only for concurrency-limit errors, taking the first run of
     * digits as the limit; text with no digits yields null and the caller shows the raw message.
     */
    private fun concurrencyMessage(text: String?): String? {
        if (text == null || !isConcurrencyLimit(text)) return null
        val count = Regex("""\d+""").find(text)?.value ?: return null
        return "由于服务器资源限制,本服务器可同时执行的任务总数为 $count,现已全部占用。请等待任一任务完成或停止后再发送;如需提升上限,请联系管理员"
    }

    /**
     * Sessions are fetched before pruning, so the cache keeps only sessions in the fetched list.
     * With no active session, the remembered one is reopened if it still exists; otherwise the
     * first session with messages is opened. An active session whose SSE is not streaming is
     * reselected to reconnect. initialLoaded is set after selection, whose loading continues
     * asynchronously.
     */
    suspend fun start() {
        started = true
        refreshSessions()
        cache.prune(project.id, _sessions.value.map { it.id }.toSet())
        if (_activeSessionId.value == null) {
            val remembered = prefs.workspaceLastSession(project.id)
            if (remembered != null && _sessions.value.any { it.id == remembered }) {
                selectSession(remembered)
            } else {
                _sessions.value.firstOrNull { it.msgCount > 0 }?.let { selectSession(it.id) }
            }
        } else if (!sse.isStreaming()) {
            selectSession(_activeSessionId.value)
        }
        _initialLoaded.value = true
        refreshDetail()
        prefetchVoiceCompute()
        beginPolling()
    }

    /**
     * Cancels polling and the status timer and closes SSE; the stream and session list keep their
     * content.
     */
    fun stop() {
        started = false
        pollJob?.cancel()
        pollJob = null
        statusSettleJob?.cancel()
        statusSettleJob = null
        lastStatusEvent = null
        sse.stop()
    }
    /**
     * Sessions refresh every 5 s. Detail refreshes every third tick (15 s), or on every tick
     * during the first 60 s after the server was seen offline.
     */
    private fun beginPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            var tick = 0
            while (isActive) {
                delay(5_000)
                refreshSessions()
                tick++
                if (tick % 3 == 0 || inOfflineFastCheck()) refreshDetail()
            }
        }
    }

    /**
     * Zero means online or not yet known; otherwise it is the time the server was first seen
     * offline, cleared when a detail reports it online again.
     */
    private var offlineSince = 0L
    private fun inOfflineFastCheck() =
        offlineSince != 0L && System.currentTimeMillis() - offlineSince < 60_000

    /**
     * Any failure keeps the previous list; only an unauthorized error is acted on.
     */
    private suspend fun refreshSessions() {
        try {
            val response = api.request(Endpoints.sessions(project.id), SessionsResponse.serializer())
            Log.d(TAG, "会话轮询 ${response.sessions.size} 条: ${response.sessions.joinToString { "${it.id.take(8)}=${it.status}" }}")
            _sessions.value = response.sessions
        } catch (error: ApiError) {
            if (error.isUnauthorized) onUnauthorized()
            else Log.w(TAG, "会话轮询 API 失败: ${error.message}")
        } catch (e: Exception) {
            Log.w(TAG, "会话轮询异常: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private suspend fun refreshDetail() {
        try {
            val response = api.request(Endpoints.projectDetail(project.id), ProjectDetailResponse.serializer())
            _detail.value = response.project
            if (response.project.serverOnline) offlineSince = 0L
            else if (offlineSince == 0L) offlineSince = System.currentTimeMillis()
        } catch (error: ApiError) {
            if (error.isUnauthorized) onUnauthorized()
        } catch (e: Exception) {
            // Other failures keep the last known detail.
        }
    }

    private var fileIndexCache: Pair<Long, List<FileEntryDto>>? = null
    /**
     * Serves the cached index for 60 s unless force is set; request errors propagate to the caller
     * and leave the cache as it was.
     */
    suspend fun fileIndex(force: Boolean = false): List<FileEntryDto> {
        val cached = fileIndexCache
        if (!force && cached != null && System.currentTimeMillis() - cached.first < 60_000) {
            return cached.second
        }
        val response = api.request(Endpoints.fileSearch(project.id), FileSearchResponse.serializer())
        fileIndexCache = System.currentTimeMillis() to response.entries
        return response.entries
    }

    /**
     * The reset runs synchronously, so no event of the old session reaches the new one, and the id
     * is persisted even when null. Nothing loads before start(). The loader shows the cached tail
     * and resumes SSE after its highest seq; for example, cached seqs 101 to 150 give afterSeq
     * 150. With no cached tail, SSE opens with no after-seq, and a replay is expected when the
     * list shows messages.
     */
    fun selectSession(id: String?) {
        _activeSessionId.value = id
        prefs.setWorkspaceLastSession(project.id, id)
        statusSettleJob?.cancel()
        statusSettleJob = null
        lastStatusEvent = null
        replayDone = false
        stream.reset()
        sse.stop()
        bumpStream()
        if (id == null || !started) return
        val projectId = project.id
        scope.launch {
            val events = cache.load(projectId, id)
            val tail = SessionEventCache.tailWindow(events)
            Log.i(TAG, "切换会话 sid=${id.take(12)} cached=${tail.size} 条")
            // Loading the cache suspends, so the user may have switched sessions meanwhile; the
            // result is then discarded.
            if (_activeSessionId.value != id) return@launch
            _olderLoading.value = false
            _olderHasMore.value = true
            _pendingOlder.value = null
            stream.tailMode = true
            val afterSeq = if (tail.isEmpty()) {
                val msgCount = _sessions.value.find { it.id == id }?.msgCount ?: 0
                if (msgCount > 0) stream.expectReplay()
                null
            } else {
                stream.hydrate(tail)
                tail.maxOfOrNull { it.seq }
            }
            bumpStream()
            sse.start(api.eventsURL(projectId, id, afterSeq), api.tokenValue())
        }
    }

    /**
     * Ignored while a page is loading, when no more pages exist, within one second of the last
     * request, or when the stream is empty. An oldest seq of 1 or less means nothing older exists.
     * The page is stored only if the session is still active, and an empty page ends paging.
     */
    fun loadOlder() {
        val sid = _activeSessionId.value ?: return
        if (_olderLoading.value || !_olderHasMore.value) return
        if (System.currentTimeMillis() - lastOlderFetchAt < 1_000) return
        val oldest = stream.events.firstOrNull() ?: return
        val beforeSeq = oldest.seq
        if (beforeSeq <= 1) {
            _olderHasMore.value = false
            return
        }
        lastOlderFetchAt = System.currentTimeMillis()
        _olderLoading.value = true
        scope.launch {
            try {
                val page = api.request(
                    Endpoints.eventPage(project.id, sid, beforeSeq),
                    EventPageResponse.serializer(),
                )
                if (_activeSessionId.value == sid) {
                    _pendingOlder.value = PendingOlderPage(
                        sid = sid,
                        events = page.events,
                        hasMore = page.hasMore && page.events.isNotEmpty(),
                    )
                }
            } catch (e: Exception) {
                // A failed page is dropped silently.
            } finally {
                _olderLoading.value = false
            }
        }
    }

    /**
     * The anchor is captured before prepending, so it names the item that was on top. The cache is
     * rewritten with all stream events only when something was added. A page that adds nothing
     * ends paging, which stops loadOlder from requesting the same range again.
     */
    fun applyPendingOlderPage() {
        val pending = _pendingOlder.value ?: return
        if (pending.sid != _activeSessionId.value) return
        _pendingOlder.value = null
        val anchor = stream.tree.simpleTop.firstOrNull()?.id
        val added = stream.prependPage(pending.events)
        if (added.isNotEmpty()) {
            scope.launch { cache.rewrite(project.id, pending.sid, stream.events.toList()) }
            _olderAnchorId.value = anchor
        }
        _olderHasMore.value = pending.hasMore && added.isNotEmpty()
        bumpStream()
    }
    /**
     * Sessions are refreshed before selecting, so the new session is in the list that activeMeta
     * reads.
     */
    suspend fun createSession(): Boolean =
        try {
            val response = api.request(Endpoints.createSession(project.id), CreateSessionResponse.serializer())
            Log.i(TAG, "创建会话成功 projectId=${project.id} sid=${response.session.id}")
            refreshSessions()
            selectSession(response.session.id)
            true
        } catch (error: ApiError) {
            if (error.isUnauthorized) onUnauthorized()
            else {
                Log.w(TAG, "创建会话失败(API) projectId=${project.id}: ${error.message}")
                _notice.value = error.message ?: "创建会话失败"
            }
            false
        } catch (e: Exception) {
            Log.w(TAG, "创建会话失败 projectId=${project.id}", e)
            _notice.value = "创建会话失败"
            false
        }

    /**
     * A running session is refused locally. The cache is removed only after the server delete
     * succeeds, and deleting the active session leaves no session selected.
     */
    suspend fun deleteSession(id: String) {
        if (_sessions.value.firstOrNull { it.id == id }?.isRunning == true) {
            _notice.value = "会话正在执行任务,请先停止再删除"
            return
        }
        try {
            api.requestVoid(Endpoints.deleteSession(project.id, id))
            cache.remove(project.id, id)
            if (_activeSessionId.value == id) selectSession(null)
            refreshSessions()
        } catch (error: ApiError) {
            if (error.isUnauthorized) onUnauthorized()
            else _notice.value = error.message ?: "删除失败"
        } catch (e: Exception) {
            _notice.value = "删除失败"
        }
    }

    /**
     * Requests an upload ticket, uploads the file to its put URL and returns the ticket key. An
     * attachment without a local file, and any request error, are thrown to the caller. The
     * ticket's MIME type is used unless it is blank.
     */
    suspend fun uploadChatAttach(attach: ChatAttach, progress: ((Float) -> Unit)? = null): String {
        val file = attach.file ?: throw ApiError.BadResponse
        val ticket = api.request(
            Endpoints.ossUploadTicket(OssUploadTicketBody(attach.name, attach.size, attach.mime, "chat")),
            OssUploadTicketResponse.serializer(),
        )
        HttpFetch.putFile(ticket.putUrl, file, ticket.mime.ifBlank { attach.mime }, progress)
        Log.i(TAG, "附件已上传 OSS name=${attach.name} size=${attach.size} key=…${ticket.key.takeLast(24)}")
        return ticket.key
    }

    /**
     * Shows the message in the stream before the request and undoes that echo in the finally block
     * unless the server accepted it, which also covers cancellation. Returns false without a
     * request for blank text with no attachments, for attachments still missing an OSS key, or
     * when no session is active.
     */
    suspend fun send(text: String, attaches: List<ChatAttach>? = null, notebookId: String? = null): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty() && attaches.isNullOrEmpty()) return false
        if (attaches?.any { it.ossKey == null } == true) {
            _notice.value = "附件还在上传中,请稍候再发送"
            return false
        }
        val sid = _activeSessionId.value ?: run {
            _notice.value = "当前无活跃会话"
            return false
        }
        _scrollTick.value++
        Log.i(TAG, "发送 sid=${sid.take(12)} 附件${attaches?.size ?: 0} 记事本${if (notebookId == null) 0 else 1} 文本=${trimmed.take(30)}")
        // A missing preview becomes an empty string, so the list keeps one entry per image; the
        // same lists are passed to rollbackSend.
        val localImages = attaches?.filter { it.isImage }?.map { it.preview ?: "" }
        val localFileCount = attaches?.count { !it.isImage } ?: 0
        stream.echoSend(trimmed, localImages ?: emptyList(), localFileCount)
        bumpStream()
        // Created once, so both attempts carry the same client id.
        val clientId = UUID.randomUUID().toString()

        var ok = false
        try {
            var response: OkResponse? = null
            // A network failure is retried once after a short pause.
            for (attempt in 0 until 2) {
                try {
                    response = api.request(
                        Endpoints.sendMessage(
                            project.id,
                            sid,
                            trimmed,
                            attaches?.filter { it.isImage }?.mapNotNull { it.ossKey },
                            attaches?.filter { !it.isImage }?.map {
                                SendFileBody(it.name, it.mime, it.size, it.ossKey)
                            }?.takeIf { it.isNotEmpty() },
                            clientId,
                            notebookId,
                        ),
                        OkResponse.serializer().nullable,
                    )
                    break
                } catch (error: ApiError.Network) {
                    // The second failure goes to the outer handlers; other error types are never
                    // retried.
                    if (attempt != 0) throw error
                    delay(1_000)
                }
            }
            // Null only when the request succeeded with a null result, which is then reported as a
            // network error.
            val result = response ?: throw ApiError.Network("重试失败")
            // Only an explicit ok of false counts as a rejection; a null ok is treated as success.
            if (result.ok == false) {
                Log.w(TAG, "发送被拒: ${result.error}")
                val concurrency = concurrencyMessage(result.error)
                if (concurrency != null) _concurrencyBlock.value = concurrency
                else _notice.value = result.error ?: "发送失败"
            } else {
                Log.i(TAG, "发送 HTTP 成功")
                ok = true
            }
        } catch (error: ApiError) {
            if (error.isUnauthorized) onUnauthorized()
            else if (!error.isFunds && !(error.message ?: "").contains("算力")) {
                Log.w(TAG, "发送失败(API): ${error.message}")
                val concurrency = concurrencyMessage(error.message)
                if (concurrency != null) _concurrencyBlock.value = concurrency
                else _notice.value = error.message ?: "发送失败"
            } else {
                Log.w(TAG, "发送失败(算力不足): ${error.message}")
                presentComputeIssue(error.message ?: "算力不足,请充值后再试", project.id)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "发送失败", e)
            _notice.value = "发送失败"
        } finally {
            if (!ok) {
                Log.w(TAG, "撤回本地回显")
                stream.rollbackSend(trimmed, localImages ?: emptyList(), localFileCount)
                bumpStream()
            }
        }
        return ok
    }

    suspend fun respond(req: RespondRequest): Boolean {
        val sid = _activeSessionId.value ?: return false
        return try {
            api.request(Endpoints.respond(project.id, sid, req.toBody()), OkResponse.serializer())
            true
        } catch (error: ApiError) {
            if (error.isUnauthorized) onUnauthorized()
            else _notice.value = error.message ?: "作答失败"
            false
        } catch (e: Exception) {
            _notice.value = "作答失败"
            false
        }
    }

    /**
     * Any failure, including an unauthorized one, is ignored and leaves no notice.
     */
    suspend fun stopRun() {
        val sid = _activeSessionId.value ?: return
        runCatching { api.requestVoid(Endpoints.stop(project.id, sid)) }
    }

    /**
     * Only sends the request and bumps the scroll tick; the stream itself is not changed here,
     * only by events ingested from SSE.
     */
    fun rewind(checkpoint: ChatEvent) {
        val sid = _activeSessionId.value ?: return
        scope.launch {
            try {
                api.requestVoid(Endpoints.rewind(project.id, sid, checkpoint.seq))
                _scrollTick.value++
            } catch (error: ApiError) {
                if (error.isUnauthorized) onUnauthorized()
                else _notice.value = error.message ?: "回退失败"
            } catch (e: Exception) {
                _notice.value = "回退失败"
            }
        }
    }

    /**
     * One download at a time: the flags are set before launching, so a second call returns at
     * once, and the extension's finally block clears them. Events that are not file deliveries,
     * and out-of-range indices, are ignored.
     */
    fun downloadDelivery(event: ChatEvent, index: Int, destDir: File, preview: Boolean) {
        val sid = _activeSessionId.value ?: return
        if (_deliveringFile.value) return
        val files = (event.payload as? EventPayload.FileDelivery)?.files ?: return
        if (index !in files.indices) return
        val name = files[index].name
        _deliveringFile.value = true
        _deliveringTarget.value = event.seq to index
        _deliveryProgress.value = null
        scope.launch { downloadDeliveryFile(name, destDir, sid, event, index, preview) }
    }

    /**
     * Same routing as a finished download: a previewable name with preview requested opens the
     * preview, and anything else goes to share.
     */
    fun settleDownloadedFile(dest: File, preview: Boolean) {
        val kind = deliveryPreviewKindOf(dest.name)
        if (preview && kind != null) _pendingPreview.value = PendingDeliveryPreview(dest, kind)
        else _pendingShare.value = dest
    }
    fun clearPendingShare() { _pendingShare.value = null }
    fun clearPendingPreview() { _pendingPreview.value = null }
    fun shareDelivery(preview: PendingDeliveryPreview) {
        _pendingPreview.value = null
        _pendingShare.value = preview.file
    }

    private suspend fun rewriteCachedEvents(sid: String) { rewriteSessionEvents(sid) }
    private suspend fun resyncAfterRewind(sid: String, seq: Int) {
        rewriteStreamEvents(sid)
        replayStreamStart(sid, seq)
    }
    private suspend fun appendEvent(sid: String, event: ChatEvent) { appendSessionEvent(sid, event) }
    /**
     * Resolves to the six-argument extension, not the member downloadDelivery, because the
     * parameter lists differ.
     */
    private suspend fun downloadDeliveryFile(
        name: String,
        destDir: File,
        sid: String,
        event: ChatEvent,
        index: Int,
        preview: Boolean,
    ) { downloadDelivery(name, destDir, sid, event, index, preview) }

    private companion object {
        const val TAG = "WudaoStore"
    }
}
