/*
 * Keeps the client side of private messaging between users: the conversation list, the messages of
 * each peer, sending, and system notifications. bootstrap turns the store on and stop turns it
 * off. The running flag lets late network results be dropped once the store is stopped. Sends and
 * WebSocket frames both flow into the shared state: updateState edits the per-peer message state,
 * mergeAsc orders and de-duplicates messages, and touchConversation or applyIncoming update the
 * list row. Optimistic text bubbles carry the LOCAL_PREFIX id until the server's copy replaces
 * them.
 */
package com.veldetec.autodev.store

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.veldetec.autodev.model.ComputeStatus
import com.veldetec.autodev.model.ImContact
import com.veldetec.autodev.model.ImContactsResponse
import com.veldetec.autodev.model.ImConversation
import com.veldetec.autodev.model.ImConversationsResponse
import com.veldetec.autodev.model.ImFileBrief
import com.veldetec.autodev.model.ImFileUrlResponse
import com.veldetec.autodev.model.ImForwardRef
import com.veldetec.autodev.model.ImLastMessage
import com.veldetec.autodev.model.ImMessage
import com.veldetec.autodev.model.ImMessagesResponse
import com.veldetec.autodev.model.ImReadBody
import com.veldetec.autodev.model.ImSendFileBody
import com.veldetec.autodev.model.ImSendImageRef
import com.veldetec.autodev.model.ImSendImagesBody
import com.veldetec.autodev.model.ImSendResponse
import com.veldetec.autodev.model.ImSendTextBody
import com.veldetec.autodev.model.ImSendUploadFileBody
import com.veldetec.autodev.model.ImUploadFileRef
import com.veldetec.autodev.model.OssUploadTicketBody
import com.veldetec.autodev.model.OssUploadTicketResponse
import com.veldetec.autodev.model.SessionNoticeFrame
import com.veldetec.autodev.net.Endpoints
import com.veldetec.autodev.net.HttpFetch
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable

/**
 * 用户间私信的客户端 store: 会话列表、按对端分的消息态、发送(文本/图片/文件/转发)与系统通知。
 * 生命周期由外部调用 [bootstrap] / [stop] 控制。
 *  - 收到 im 帧([handleFrame]): 当前打开该会话 → 立即标已读; 否则在后台时发系统通知(`im_notices` 渠道),
 *    通知 tag 为 `im-notice-<peer>`, 打开会话即消除。
 *  - 发送走 HTTP 接口; 图片/文件先取上传票据直传, 再发消息。
 */
class ImStore(
    private val appContext: Context,
    private val auth: AuthStore,
    private val scope: CoroutineScope,
) {

    /** 会话列表; null = 未加载。 */
    private val _conversations = MutableStateFlow<List<ImConversation>?>(null)
    /**
     * Read-only view for the UI; only this class writes to _conversations.
     */
    val conversations: StateFlow<List<ImConversation>?> = _conversations

    /** 按对端 user_id 分的已加载消息态。 */
    private val _convStates = MutableStateFlow<Map<String, ImConversationState>>(emptyMap())
    /**
     * Each entry is created on first use by updateState, starting from a default
     * ImConversationState.
     */
    val convStates: StateFlow<Map<String, ImConversationState>> = _convStates

    /** 当前打开的会话 peer id; null = 在列表层。 */
    private val _activePeer = MutableStateFlow<String?>(null)
    /**
     * applyIncoming compares against this to decide between marking a message read, counting it as
     * unread, or posting a notification.
     */
    val activePeer: StateFlow<String?> = _activePeer

    /** 会话列表加载中(非静默刷新时)。 */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    /**
     * True while sendText is running, so a second text send is turned away instead of being
     * queued.
     */
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending

    /** 转发文件进行中。 */
    private val _forwarding = MutableStateFlow(false)
    /**
     * Read-only view of _forwarding, which forwardFile sets for the length of one request.
     */
    val forwarding: StateFlow<Boolean> = _forwarding

    /**
     * Set by consumeIntent and cleared by dropPendingPeer or stop.
     */
    private val _pendingPeer = MutableStateFlow<Pair<String, String?>?>(null)
    /** 通知点击待打开的会话 (peerId, name), 由 [dropPendingPeer] 清空。 */
    val pendingPeer: StateFlow<Pair<String, String?>?> = _pendingPeer

    /** 前台标志 —— 前台时收到消息不发系统通知。 */
    @Volatile
    var foreground: Boolean = true

    /**
     * True for the whole sendImages call, from the first upload ticket to the final message
     * request.
     */
    private val _imageSending = MutableStateFlow(false)
    val imageSending: StateFlow<Boolean> = _imageSending

    /**
     * True for the whole sendUploadFiles call, including deletion of the local files.
     */
    private val _fileSending = MutableStateFlow(false)
    val fileSending: StateFlow<Boolean> = _fileSending

    /** 账号队列受阻状态; null = 无。 */
    private val _computeBlock = MutableStateFlow<ComputeStatus?>(null)
    /**
     * Non-null while the blocked dialog should show; clearComputeBlock resets it.
     */
    val computeBlock: StateFlow<ComputeStatus?> = _computeBlock

    /** 语音转写的队列检查走 15s TTL 缓存(只拦明确 blocked, 拿不到一律放行)。 */
    private var voiceCompute: ComputeStatus? = null
    /**
     * Epoch milliseconds of the last successful status fetch; it stays 0 until
     * prefetchVoiceCompute or a refetch succeeds.
     */
    private var voiceComputeAt = 0L

    /** bootstrap / stop 之间的总开关, 异步回调据此丢弃过期结果。 */
    private var running = false

    /**
     * A blank user id counts as not logged in, so handleFrame ignores every frame until an id
     * exists.
     */
    private val myId: String? get() = auth.user.value?.id?.takeIf { it.isNotEmpty() }

    /** 开始工作并拉取会话列表。 */
    fun bootstrap() {
        // Must be set before the fetch, because refreshConversations returns at once while running
        // is false.
        running = true
        refreshConversations()
    }

    /** 停止并清空会话、消息与发送状态。 */
    fun stop() {
        // Later network results see running false and are dropped, so the cleared state is not
        // filled again.
        running = false
        _conversations.value = null
        _convStates.value = emptyMap()
        _activePeer.value = null
        _sending.value = false
        _forwarding.value = false
        _pendingPeer.value = null
    }

    /** 拉取会话列表 (silent 时不抖加载指示, 用于收到新消息后的静默刷新)。 */
    fun refreshConversations(silent: Boolean = false) {
        // Calls made before bootstrap or after stop do nothing.
        if (!running) return
        if (!silent) _loading.value = true
        scope.launch {
            try {
                val resp = auth.api.request(Endpoints.imConversations(), ImConversationsResponse.serializer())
                // Checked again after the request, because stop may have run while it was in
                // flight.
                if (!running) return@launch
                _conversations.value = resp.conversations
                // 未读数为 0 的会话清掉系统通知
                resp.conversations.filter { it.unread == 0 }.forEach { dismissNotification(it.peer.id) }
            } catch (e: Exception) {
                Log.w(TAG, "会话列表拉取失败: ${e.message}")
            } finally {
                // Runs for silent refreshes too, so a silent call can end a loading indicator
                // started by an earlier call.
                _loading.value = false
            }
        }
    }

    /**
     * 打开会话: 清掉该会话的系统通知; 内存中没有消息(且未在加载)时拉取历史;
     * 未读数本地清零并上报已读。
     */
    fun open(peerId: String) {
        // Set before anything loads, so frames that arrive during the fetch are already treated as
        // read.
        _activePeer.value = peerId
        dismissNotification(peerId)
        val cached = _convStates.value[peerId]
        // A state that has finished loading but has no messages is fetched again, so an empty
        // conversation asks the server on every open.
        if (cached == null || (!cached.loading && cached.messages.isEmpty())) {
            loadMessages(peerId)
        }
        markRead(peerId)
    }

    /** 关闭会话回到列表(消息态保留, 再进同一个会话即时显示); 已换到别的会话时不动。 */
    fun close(peerId: String) {
        // This guard keeps a late close of the previous peer from clearing the newly opened one.
        if (_activePeer.value == peerId) _activePeer.value = null
    }

    /**
     * Merges the first page with anything frames already inserted. A page of 50 or more messages
     * counts as full and enables loadOlder.
     */
    private fun loadMessages(peerId: String) {
        updateState(peerId) { it.copy(loading = true) }
        scope.launch {
            try {
                val resp = auth.api.request(Endpoints.imMessages(peerId), ImMessagesResponse.serializer())
                updateState(peerId) {
                    it.copy(
                        messages = mergeAsc(it.messages, resp.messages),
                        loading = false,
                        hasMore = resp.messages.size >= 50,
                    )
                }
            } catch (e: Exception) {
                // Only the first 8 characters of the peer id go to the log.
                Log.w(TAG, "消息拉取失败 peer=${peerId.take(8)}: ${e.message}")
                updateState(peerId) { it.copy(loading = false) }
            }
        }
    }

    /** 上翻加载更早一页。 */
    fun loadOlder(peerId: String) {
        // Returns when nothing has been loaded for this peer; open must run first.
        val st = _convStates.value[peerId] ?: return
        // Avoids overlapping requests and stops paging once the server has returned an empty page.
        if (st.loading || st.loadingOlder || !st.hasMore) return
        // Messages are kept in ascending order, so the first entry that is not local is the oldest
        // server message and serves as the paging cursor.
        val oldest = st.messages.firstOrNull { it.id.isNotEmpty() && !it.id.startsWith(LOCAL_PREFIX) }
        if (oldest == null) {
            // With only optimistic bubbles there is no cursor, so paging is turned off.
            updateState(peerId) { it.copy(hasMore = false) }
            return
        }
        updateState(peerId) { it.copy(loadingOlder = true) }
        scope.launch {
            try {
                // The older page is placed first in the merge. mergeAsc then sorts it anyway, and
                // the loaded copy wins for any duplicate id.
                val resp = auth.api.request(Endpoints.imMessages(peerId, oldest.id), ImMessagesResponse.serializer())
                updateState(peerId) {
                    it.copy(
                        messages = mergeAsc(resp.messages, it.messages),
                        loadingOlder = false,
                        hasMore = resp.messages.isNotEmpty(),
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "历史分页失败 peer=${peerId.take(8)}: ${e.message}")
                updateState(peerId) { it.copy(loadingOlder = false) }
            }
        }
    }

    /**
     * Clears the unread count locally first so the badge updates at once. The report to the server
     * is fire-and-forget, and runCatching swallows its failure.
     */
    private fun markRead(peerId: String) {
        _conversations.value = _conversations.value?.map {
            if (it.peer.id == peerId) it.copy(unread = 0) else it
        }
        scope.launch {
            runCatching { auth.api.requestVoid(Endpoints.imRead(ImReadBody(peer = peerId))) }
        }
    }

    /** 发文本消息: 本地先插入「发送中」气泡乐观更新, 成功换真消息、失败回滚。返回错误文案; null = 成功。 */
    suspend fun sendText(peerId: String, body: String): String? {
        // Trimming happens before the length check, so the 4000 limit counts characters without
        // the surrounding whitespace.
        val text = body.trim()
        if (text.isEmpty()) return "消息不能为空"
        if (text.length > 4000) return "消息过长(最多 4000 字)"
        // Returns a message instead of waiting, so only one text send runs at a time.
        if (_sending.value) return "正在发送上一条消息"
        _sending.value = true
        // The local- prefix lets mergeAsc sort this bubble last and lets applyIncoming or
        // replaceMessage find it again.
        val tempId = "$LOCAL_PREFIX${UUID.randomUUID()}"
        val optimistic = ImMessage(
            id = tempId, from = myId.orEmpty(), to = peerId,
            kind = "text", body = text, ts = System.currentTimeMillis(),
        )
        appendMessage(peerId, optimistic)
        touchConversation(peerId, optimistic)
        return try {
            val resp = auth.api.request(
                Endpoints.imSendText(ImSendTextBody(to = peerId, kind = "text", body = text)),
                ImSendResponse.serializer(),
            )
            // The server's message replaces the temporary bubble, unless a WebSocket frame already
            // brought in the same id.
            replaceMessage(peerId, tempId, resp.message)
            touchConversation(peerId, resp.message)
            null
        } catch (e: CancellationException) {
            // On cancellation the bubble is removed and the exception is thrown again, so
            // cancellation reaches the caller.
            removeMessage(peerId, tempId)
            throw e
        } catch (e: Exception) {
            removeMessage(peerId, tempId)
            // The optimistic touchConversation already changed the preview, so a silent refresh
            // brings the list row back to the server's state.
            refreshConversations(silent = true)
            e.message ?: "发送失败"
        } finally {
            _sending.value = false
        }
    }

    /**
     * 把一个已在服务端的文件发进会话, 不重新上传。成功后追加真消息
     * (同 id 的 im 帧经 merge 去重, 不会双插)。
     * 返回错误文案; null = 成功。
     */
    suspend fun forwardFile(peerId: String, ref: ImForwardRef): String? {
        if (_forwarding.value) return "正在转发上一个文件"
        _forwarding.value = true
        return try {
            val req = ImSendFileBody(to = peerId, kind = "file", file = ref)
            // ref.isImFile picks the endpoint; the request body is the same for both.
            val endpoint = if (ref.isImFile) {
                // 私信里已有的文件走转发接口
                Endpoints.imForwardImFile(req)
            } else {
                Endpoints.imSendFile(req)
            }
            val resp = auth.api.request(endpoint, ImSendResponse.serializer())
            appendMessage(peerId, resp.message)
            touchConversation(peerId, resp.message)
            // A peer missing from the loaded list means a new conversation, so the list is fetched
            // again. A list that was never loaded, and is therefore null, skips this.
            if (_conversations.value?.none { it.peer.id == peerId } == true) {
                refreshConversations(silent = true)
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.message ?: "发送失败"
        } finally {
            _forwarding.value = false
        }
    }

    /**
     * 删除与对端的会话。失败返回文案, 成功返回 null; 请求失败时本地状态不变。
     */
    suspend fun deleteConversation(peerId: String): String? {
        try {
            // Local state is changed only after the server call succeeds.
            auth.api.requestVoid(Endpoints.imDeleteConversation(peerId))
        } catch (e: Exception) {
            return e.message ?: "删除失败"
        }

        return try {
            // Drops the cached messages. The list row goes away only through the silent refresh
            // below.
            _convStates.value -= peerId
            dismissNotification(peerId)
            refreshConversations(silent = true)
            null
        } catch (e: Exception) {
            e.message ?: "删除失败"
        }
    }

    data class ImImageUpload(val file: File, val name: String, val mime: String, val size: Long)

    /**
     * 上传一批图片并作为一条 kind=image 消息发进会话, 返回错误文案(null = 成功)。
     * 逐张取上传票据拿 PUT url → PUT 文件 → 全部完成后发消息 → 追加真消息。
     * [progress] 回传 0..1 上传进度(逐张累计)。
     */
    suspend fun sendImages(peerId: String, images: List<ImImageUpload>, progress: ((Float) -> Unit)? = null): String? {
        if (images.isEmpty()) return "未选择图片"
        _imageSending.value = true
        return try {
            val refs = ArrayList<ImSendImageRef>()
            for ((idx, img) in images.withIndex()) {
                val ticket = auth.api.request(
                    Endpoints.ossUploadTicket(
                        OssUploadTicketBody(
                            name = img.name,
                            size = img.size,
                            mime = img.mime,
                            kind = "chat",
                        ),
                    ),
                    OssUploadTicketResponse.serializer(),
                )
                // The MIME type from the ticket is used unless it is blank. If sent is the
                // fraction of the current file, then with 4 images and the second one half
                // uploaded progress gets (1 + 0.5) / 4 = 0.375.
                HttpFetch.putFile(ticket.putUrl, img.file, ticket.mime.ifBlank { img.mime }) { sent ->
                    progress?.invoke((idx + sent) / images.size)
                }
                refs.add(ImSendImageRef(key = ticket.key, name = img.name, size = img.size))
            }
            val resp = auth.api.request(
                Endpoints.imSendImages(
                    ImSendImagesBody(to = peerId, kind = "image", images = refs),
                ),
                ImSendResponse.serializer(),
            )
            appendMessage(peerId, resp.message)
            touchConversation(peerId, resp.message)
            if (_conversations.value?.none { it.peer.id == peerId } == true) {
                refreshConversations(silent = true)
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.message ?: "图片发送失败"
        } finally {
            _imageSending.value = false
        }
    }

    data class ImFileUpload(val file: File, val name: String, val mime: String, val size: Long)

    /**
     * 上传一批文件并发进会话 (每个独立取上传票据 → PUT → 发 kind=file 消息),
     * 返回首个错误文案(null = 全成功)。结束后删除本地文件。[progress] 回传 0..1 上传进度。
     */
    suspend fun sendUploadFiles(peerId: String, files: List<ImFileUpload>, progress: ((Float) -> Unit)? = null): String? {
        if (files.isEmpty()) return "未选择文件"
        _fileSending.value = true
        return try {
            for ((idx, f) in files.withIndex()) {
                val ticket = auth.api.request(
                    Endpoints.ossUploadTicket(
                        OssUploadTicketBody(
                            name = f.name,
                            size = f.size,
                            mime = f.mime,
                            kind = "chat",
                        ),
                    ),
                    OssUploadTicketResponse.serializer(),
                )
                // Same progress formula as sendImages: the index of the current file plus its
                // share, divided by the file count.
                HttpFetch.putFile(ticket.putUrl, f.file, ticket.mime.ifBlank { f.mime }) { sent ->
                    progress?.invoke((idx + sent) / files.size)
                }
                val resp = auth.api.request(
                    Endpoints.imSendUploadFile(
                        ImSendUploadFileBody(
                            to = peerId,
                            kind = "file",
                            file = ImUploadFileRef(key = ticket.key, name = f.name, size = f.size),
                        ),
                    ),
                    ImSendResponse.serializer(),
                )
                appendMessage(peerId, resp.message)
                touchConversation(peerId, resp.message)
            }
            if (_conversations.value?.none { it.peer.id == peerId } == true) {
                refreshConversations(silent = true)
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.message ?: "文件发送失败"
        } finally {
            // Deletes every local file in the list, whether or not it was uploaded.
            files.forEach { it.file.delete() }
            _fileSending.value = false
        }
    }

    /** 换会话图片 URL。失败返回 null。 */
    suspend fun imageURL(key: String): String? =
        try {
            // The key is exchanged for a URL; any failure gives null instead of an exception.
            auth.api.request(Endpoints.imImageUrl(key), ImFileUrlResponse.serializer()).url
        } catch (e: Exception) {
            null
        }

    /** 搜同事(发起会话 / 转发选人)。失败返回 null。 */
    suspend fun searchContacts(q: String, limit: Int = 20, offset: Int = 0): ImContactsResponse? =
        try {
            // A failure is logged and returned as null, so callers cannot tell an error apart from
            // no result.
            auth.api.request(Endpoints.imContacts(q, limit, offset), ImContactsResponse.serializer())
        } catch (e: Exception) {
            Log.w(TAG, "联系人搜索失败: ${e.message}")
            null
        }

    /** 下载私信文件到 [dest]。失败抛 ApiError; 文件已过期(410)为 ApiError.Expired。 */
    suspend fun downloadFile(file: ImFileBrief, dest: File) {
        // Two steps: the API returns a download URL, then the whole body is fetched into memory
        // before it is written.
        val url = auth.api.request(Endpoints.imFileUrl(file.id), ImFileUrlResponse.serializer()).url
        val bytes = HttpFetch.bytes(url)
        withContext(Dispatchers.IO) {
            // Missing parent directories are created; writeBytes replaces any existing file.
            dest.parentFile?.mkdirs()
            dest.writeBytes(bytes)
        }
    }

    /**
     * 弹账号队列受阻对话框: 现查一次队列状态, 明确受阻就用它, 否则用 [fallback] 文案兜底。
     */
    suspend fun presentComputeIssue(fallback: String) {
        val probed = try {
            // A null body goes through the nullable serializer and is handled the same way as a
            // failed request.
            auth.api.request(Endpoints.computeStatus("account"), ComputeStatus.serializer().nullable)
        } catch (e: Exception) {
            null
        }
        // A status that is not blocked is thrown away, so the dialog always shows, either with
        // server data or with the fallback text.
        _computeBlock.value =
            probed?.takeIf { it.blocked } ?: ComputeStatus.fallback(fallback)
    }

    fun clearComputeBlock() {
        _computeBlock.value = null
    }

    /**
     * 语音转写前置检查: 命中受阻先弹对话框、返回 false 拦下。队列检查 15s TTL 缓存,
     * 拿不到一律放行(只拦明确 blocked)。
     */
    suspend fun ensureVoiceCompute(): Boolean {
        // Example: the cache is 20 s old and blocked. The status is fetched again on the spot; if
        // that fetch fails, the old blocked value still stops the transcription. If the cache was
        // not blocked, the call is let through and the refresh runs in the background.
        val now = System.currentTimeMillis()
        val known = voiceCompute
        val status = when {
            known == null -> {
                // On the first call there is no cache yet, so the call is let through and the
                // fetch starts in the background.
                scope.launch { prefetchVoiceCompute() }
                return true
            }
            now - voiceComputeAt > 15_000 -> {
                // 过期: 受阻时当场重查一次; 未受阻先按旧值放行, 后台刷新缓存
                if (known.blocked) {
                    val fresh = try {
                        auth.api.request(Endpoints.computeStatus("account"), ComputeStatus.serializer().nullable)
                    } catch (e: Exception) {
                        null
                    }
                    // Only a successful fetch updates the cache and its timestamp.
                    if (fresh != null) {
                        voiceCompute = fresh
                        voiceComputeAt = System.currentTimeMillis()
                    }
                    fresh ?: known
                } else {
                    scope.launch { prefetchVoiceCompute() }
                    known
                }
            }
            else -> known
        }
        if (status.blocked) {
            _computeBlock.value = status
            return false
        }
        return true
    }

    /**
     * Updates the cache only on success; a failure keeps the previous value and its age.
     */
    private suspend fun prefetchVoiceCompute() {
        val fetched = try {
            auth.api.request(Endpoints.computeStatus("account"), ComputeStatus.serializer().nullable)
        } catch (e: Exception) {
            null
        }
        if (fetched != null) {
            voiceCompute = fetched
            voiceComputeAt = System.currentTimeMillis()
        }
    }

    /** 收到 WS im 帧 (channel=im)。两方向: to==我(收) / from==我(多端同步我发的)。 */
    fun handleFrame(frame: SessionNoticeFrame) {
        if (!running) return
        // Frames are dropped until the current user's id is known.
        val me = myId ?: return
        val im = frame.im ?: return
        if (!frame.isIm) return
        when {
            // The received branch is tested first, so a message the user sends to themselves
            // counts as received.
            im.to == me -> applyIncoming(im.toMessage(), im.senderName, received = true)
            im.from == me -> applyIncoming(im.toMessage(), im.senderName, received = false)
        }
    }

    private fun applyIncoming(msg: ImMessage, senderName: String, received: Boolean) {
        // The peer is the other side: the sender for incoming messages and the recipient for
        // messages synced from another device.
        val peerId = if (received) msg.from else msg.to
        // 消息流: 匹配到本地乐观气泡就换成真消息, 已有同 id 则不变, 否则合并
        updateState(peerId) { st ->
            val pending = st.messages.indexOfFirst {
                // Matches the first local bubble with the same sender, kind and body. With two
                // identical pending texts, the earlier one is replaced first.
                it.id.startsWith(LOCAL_PREFIX) && it.from == msg.from && it.kind == msg.kind && it.body == msg.body
            }
            val next = when {
                pending >= 0 -> st.messages.toMutableList().also { it[pending] = msg }
                // Keeps the list as it is when this id is already present, for example when the
                // send response arrived before the frame.
                st.messages.any { it.id == msg.id } -> st.messages
                else -> mergeAsc(st.messages, listOf(msg))
            }
            st.copy(messages = next)
        }
        // 会话列表: 刷新预览 + 未读
        _conversations.value?.let { list ->
            val isOpen = _activePeer.value == peerId
            // Built before the branch, so both the existing row and a new placeholder get the same
            // preview.
            val preview = ImLastMessage(msg.id, msg.kind, msg.body, msg.from, msg.file, msg.ts)
            val idx = list.indexOfFirst { it.peer.id == peerId }
            _conversations.value = if (idx >= 0) {
                list.mapIndexed { i, c ->
                    if (i != idx) {
                        c
                    } else {
                        // 比当前预览更旧的消息不覆盖预览
                        val advances = msg.ts >= c.lastMessage.ts
                        c.copy(
                            lastMessage = if (advances) preview else c.lastMessage,
                            unread = if (received && !isOpen) c.unread + 1 else c.unread,
                            lastAt = maxOf(c.lastAt, msg.ts),
                        )
                    }
                }
            } else {
                // 列表里还没有该会话: 先放一条占位, 静默刷新补齐
                val fresh = ImConversation(
                    peer = ImContact(id = peerId, displayName = if (received) senderName else peerId),
                    lastMessage = preview,
                    unread = if (received && !isOpen) 1 else 0,
                    lastAt = msg.ts,
                )
                // Shows a placeholder named after the sender, or after the peer id for echoes of
                // our own messages, until the silent refresh replaces it.
                refreshConversations(silent = true)
                list + fresh
            }
        }
        if (received) {
            when {
                // 正打开该会话: 直接标已读
                _activePeer.value == peerId -> markRead(peerId)
                // In the foreground, a message for a conversation that is not open only raises its
                // unread count; no notification is posted.
                !foreground -> postNotification(peerId, senderName, msg.isFile)
            }
        }
    }

    private fun updateState(peerId: String, transform: (ImConversationState) -> ImConversationState) {
        // Reads and writes the flow value in one expression; the transform receives a default
        // state when the peer has no entry.
        _convStates.value = _convStates.value + (peerId to transform(_convStates.value[peerId] ?: ImConversationState()))
    }

    private fun appendMessage(peerId: String, msg: ImMessage) {
        // Goes through mergeAsc, so a message already inserted by a frame is not added twice.
        updateState(peerId) { st -> st.copy(messages = mergeAsc(st.messages, listOf(msg))) }
    }

    private fun replaceMessage(peerId: String, localId: String, msg: ImMessage) {
        updateState(peerId) { st ->
            // 真消息已被 WS 帧先一步插入时不能出现双插(两条 id 不同气泡时 merge 去不掉)
            if (st.messages.any { it.id == msg.id }) return@updateState st.copy(messages = st.messages)
            st.copy(messages = st.messages.map { if (it.id == localId) msg else it })
        }
    }

    private fun removeMessage(peerId: String, id: String) {
        updateState(peerId) { st -> st.copy(messages = st.messages.filter { it.id != id }) }
    }

    /** 发送后刷新会话列表对应行的预览文字; 列表没有该行(新会话)则静默拉一次。 */
    private fun touchConversation(peerId: String, msg: ImMessage) {
        // Does nothing while the list has never loaded.
        val list = _conversations.value ?: return
        val idx = list.indexOfFirst { it.peer.id == peerId }
        // A missing row means a conversation the server has not listed yet, so the list is fetched
        // instead.
        if (idx < 0) {
            refreshConversations(silent = true)
            return
        }
        _conversations.value = list.mapIndexed { i, c ->
            if (i != idx) c else c.copy(
                lastMessage = ImLastMessage(msg.id, msg.kind, msg.body, msg.from, msg.file, msg.ts),
                lastAt = msg.ts,
            )
        }
    }

    /** 合并并按 id 去重; 排序: 本地乐观气泡置末, 其余按数字 id、再按 ts 升序。 */
    private fun mergeAsc(a: List<ImMessage>, b: List<ImMessage>): List<ImMessage> =
        (a + b)
            .associateBy { it.id }
            .values
            .sortedWith(
                compareBy(
                    { it.id.startsWith(LOCAL_PREFIX) },
                    { it.id.toLongOrNull() ?: 0L },
                    { it.ts },
                ),
            )

    private fun postNotification(peerId: String, senderName: String, isFile: Boolean) {
        // Returns without posting when notificationsEnabled reports false.
        if (!notificationsEnabled(appContext)) return
        // The tag is per peer, so a later message from the same peer replaces the earlier
        // notification instead of adding another.
        postTapNotification(
            appContext, CHANNEL_ID, imTag(peerId), peerId.hashCode(), TAG,
            title = senderName.ifEmpty { "新消息" },
            text = if (isFile) "发来一个文件" else "发来一条消息",
        ) {
            // These extras are what consumeIntent reads when the notification is tapped.
            putExtra(EXTRA_PEER, peerId)
            putExtra(EXTRA_PEER_NAME, senderName)
        }
    }

    private fun dismissNotification(peerId: String) {
        NotificationManagerCompat.from(appContext).cancel(imTag(peerId), 0)
    }

    /** 从启动/点击通知的 Intent 提取待打开会话并清掉 extra(旋转重建不再触发)。 */
    fun consumeIntent(intent: Intent?) {
        // Intents without a peer extra leave pendingPeer unchanged.
        intent ?: return
        val peer = intent.getStringExtra(EXTRA_PEER) ?: return
        val name = intent.getStringExtra(EXTRA_PEER_NAME)
        // Removing the extras means the same intent, delivered again after recreation, does not
        // reopen the conversation.
        intent.removeExtra(EXTRA_PEER)
        intent.removeExtra(EXTRA_PEER_NAME)
        _pendingPeer.value = peer to name
    }

    fun dropPendingPeer() {
        _pendingPeer.value = null
    }

    /**
     * EXTRA_PEER and EXTRA_PEER_NAME are shared with postNotification and consumeIntent.
     * LOCAL_PREFIX marks optimistic ids, which loadOlder skips and mergeAsc sorts last.
     */
    companion object {
        const val CHANNEL_ID = "im_notices"
        const val EXTRA_PEER = "im_peer"
        const val EXTRA_PEER_NAME = "im_peer_name"
        private const val TAG = "WudaoIm"
        private const val LOCAL_PREFIX = "local-"
        private fun imTag(peerId: String) = "im-notice-$peerId"
    }
}
