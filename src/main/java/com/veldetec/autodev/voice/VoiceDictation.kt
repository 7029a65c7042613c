/*
 * Runs one push-to-talk dictation round at a time. begin opens a WebSocket with the session
 * cookie; once it opens, it sends start and launches a capture coroutine that reads 16 kHz mono
 * PCM, packs it little-endian and queues the chunks on the outbound channel. A single sendLoop
 * drains that channel in order, so audio, edit and finish frames reach the socket in the order
 * they were queued. Server partial/final events overwrite liveText, and an end event, a socket
 * loss while transcribing, or a 5-second timer hands the trimmed text to onResult through deliver.
 * Cancel and every failure path end in teardown, which clears the jobs, socket and flags and
 * returns phase to IDLE.
 */
package com.veldetec.autodev.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.veldetec.autodev.net.ApiClient
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * 流式语音听写会话：WebSocket 建连 + AudioRecord 采集分块上送 + 收尾兜底。
 *
 * 上行消息（音频/edit/finish）经同一个 [Channel] 由 sendLoop 串行发出；start 与 cancel 直接写入 socket。
 *
 * 生命周期：
 *  - begin()  建连，连上后发 start、开录音 → RECORDING
 *  - end()    停录音、发 finish，进 TRANSCRIBING；收到 end 或 5s 超时 → deliver
 *  - cancel() 发 cancel（非 IDLE 时），teardown → IDLE
 *  - edit()   录音中改文字：liveText 立即替换，并发 edit 给服务端
 */
class VoiceDictation(
    private val scope: CoroutineScope,
    private val wsClientFactory: (ApiClient) -> OkHttpClient = { it.wsCallFactory() },
) {
    /** 托盘/提示用的粗粒度三态。 */
    enum class Phase { IDLE, RECORDING, TRANSCRIBING }

    // begin accepts a new round only when phase is IDLE, and every exit path ends in teardown
    // setting IDLE again.
    private val _phase = MutableStateFlow(Phase.IDLE)
    val phase: StateFlow<Phase> = _phase

    /** 本轮最新整句（每条 final/partial 都整串替换）。 */
    private val _liveText = MutableStateFlow("")
    val liveText: StateFlow<String> = _liveText

    // Each callback is read at the moment it is needed, so it can be swapped between rounds; while
    // it is null, that message is simply dropped.
    var onResult: ((String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    /** 服务端 error 事件的 code 为 FUNDS 时回调；UI 应导向充值。 */
    var onFundsError: ((String) -> Unit)? = null

    // Messages that must leave through sendLoop in queue order; Finish carries no data, so a
    // single object is enough.
    sealed interface Outbound {
        class Audio(val bytes: ByteArray) : Outbound
        data object Finish : Outbound
        class Edit(val text: String) : Outbound
    }

    private var ws: WebSocket? = null
    // begin replaces this with a fresh channel because teardown cancels the previous one. trySend
    // on an unlimited channel never suspends, so the IO capture loop and UI calls can enqueue
    // without blocking.
    private var outbound = Channel<Outbound>(Channel.UNLIMITED)
    private var sendJob: Job? = null
    private var audioJob: Job? = null
    @Volatile private var recorder: AudioRecord? = null
    private var fallbackJob: Job? = null
    private val json = Json { ignoreUnknownKeys = true }

    // abortedEarly marks a round that was released or cancelled before the socket opened; onOpen
    // checks it and closes the connection instead of starting capture. connectPending stays true
    // from newWebSocket until the handshake outcome is handled.
    @Volatile internal var abortedEarly = false
    @Volatile internal var connectPending = false
    // receiveActive is set in begin and cleared in teardown, and onOpen and startAudioLoop refuse
    // to proceed when it is false. startedAt feeds the short-press check in end.
    internal var receiveActive = false
    internal var startedAt = 0L

    /** 防双击秒归档（录音短于 0.45s 直接取消）。 */
    private val minSpeechMs = 450

    /**
     * 启动一轮。防重入：starting 标志置位、建连未完成或 _phase 非 IDLE 时直接返回。
     */
    @Volatile private var starting = false
    fun begin(api: ApiClient) {
        // The starting flag covers the time inside begin itself, connectPending covers the
        // handshake, and phase covers the live round, so a second call at any of these points
        // returns.
        if (_phase.value != Phase.IDLE || starting || connectPending) return
        starting = true
        _liveText.value = ""
        abortedEarly = false
        audioArrived = false
        audioRetryUsed = false
        val url = api.sttWebSocketURL()
        if (url == null) {
            starting = false
            onError?.invoke("服务器地址不可用，请检查网络或重新登录")
            return
        }
        val cookie = api.sttCookieHeader()
        if (cookie == null) {
            starting = false
            onError?.invoke("登录状态异常，请重新登录")
            return
        }

        // 仅在所有前置校验通过后才创建 Channel/WS，避免提前返回时泄漏 sendLoop。
        outbound = Channel(Channel.UNLIMITED)

        val wsClient = wsClientFactory(api)
        val req = Request.Builder()
            .url(url)
            .header("Cookie", cookie)
            .build()
        ws = wsClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Listener callbacks arrive on OkHttp threads; the state checks and changes are
                // relaunched as coroutines on scope.
                scope.launch {
                    // 建连前已被取消或会话已拆除：直接关掉这条连接。
                    if (abortedEarly || !receiveActive) {
                        webSocket.close(1000, null)
                        return@launch
                    }
                    connectPending = false
                    // start is written straight to the socket before capture is launched, so it
                    // goes out ahead of any audio frame queued on the channel.
                    webSocket.send("""{"type":"start"}""")
                    val startErr = startAudioLoop()
                    if (startErr != null) {
                        onError?.invoke("无法启动录音:$startErr")
                        teardown()
                        return@launch
                    }
                    // startedAt and RECORDING are set only after capture has launched, so the
                    // minimum-length check in end counts from here, not from the tap.
                    startedAt = System.currentTimeMillis()
                    _phase.value = Phase.RECORDING
                    armAudioWatchdog()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleServerEvent(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                scope.launch {
                    // A failure before onOpen is reported as a connect error, a failure during
                    // recording aborts the round, and a failure during transcription still
                    // delivers the text gathered so far. When phase is IDLE, for example after
                    // teardown, nothing happens.
                    when {
                        connectPending && !abortedEarly -> {
                            connectPending = false
                            onError?.invoke("无法连接语音识别服务，请检查网络后重试")
                            teardown()
                        }
                        _phase.value == Phase.RECORDING -> {
                            onError?.invoke("语音识别连接已断开，请重试")
                            teardown()
                        }
                        _phase.value == Phase.TRANSCRIBING -> deliver()  // final 没赶上也吐 liveText
                    }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                scope.launch {
                    when {
                        connectPending && !abortedEarly -> {
                            connectPending = false
                            onError?.invoke("无法连接语音识别服务，请检查网络后重试")
                            teardown()
                        }
                        _phase.value == Phase.RECORDING -> {
                            onError?.invoke("语音识别连接已断开，请重试")
                            teardown()
                        }
                        _phase.value == Phase.TRANSCRIBING -> deliver()
                    }
                }
            }
        })
        connectPending = true
        receiveActive = true
        // sendLoop waits on the channel until messages arrive, and it ends when teardown cancels
        // its job or the channel.
        sendJob = scope.launch { sendLoop() }
        starting = false
    }

    fun end() {
        // 启动过程中或建连未完成时松手 → 标记中止，连上后直接关连接；建连中的会话就此拆除
        if (starting || connectPending) { abortedEarly = true; if (!starting) teardown(); return }
        if (_phase.value != Phase.RECORDING) return
        // Example: started at t=1000 ms and released at t=1300 ms gives 300 < 450, so the round is
        // discarded with the too-short message.
        if (System.currentTimeMillis() - startedAt < minSpeechMs) {
            onError?.invoke("说话时间太短")
            teardown()
            return
        }
        _phase.value = Phase.TRANSCRIBING
        stopAudio(flush = true)
        // finish 排在采集循环读完的最后几帧与尾包之后
        val capture = audioJob
        val out = outbound
        // Joining first means the capture loop has exited and queued its flushed tail chunk, so
        // the server gets all the audio before finish.
        scope.launch { capture?.join(); out.trySend(Outbound.Finish) }
        // 超时兜底：5s 内仍在 TRANSCRIBING（没收到 end）就用当前 liveText 交付。
        fallbackJob?.cancel()
        fallbackJob = scope.launch {
            delay(5_000)
            if (_phase.value == Phase.TRANSCRIBING) deliver()
        }
    }

    fun cancel() {
        abortedEarly = true  // 覆盖"还没握手"/"已建连"两种时序
        // 仅在会话已进入 RECORDING/TRANSCRIBING 时才发 CANCEL；直接写入 socket，抢在 teardown 关连接之前。
        if (_phase.value != Phase.IDLE) ws?.send("""{"type":"cancel"}""")
        teardown()
    }

    /**
     * 录音中改文字：liveText 立即替换为新文本，并发 edit 给服务端。
     * 仅 RECORDING 响应；IDLE/TRANSCRIBING 忽略。发送经 sendLoop 串行出队。
     */
    fun edit(text: String) {
        if (_phase.value != Phase.RECORDING) return
        _liveText.value = text
        outbound.trySend(Outbound.Edit(text))
    }

    private suspend fun sendLoop() {
        for (msg in outbound) {
            // Once teardown has cleared ws, the loop stops without sending the rest of the queue.
            val socket = ws ?: return
            val ok = when (msg) {
                is Outbound.Audio -> socket.send(msg.bytes.toByteString())
                is Outbound.Edit -> socket.send(
                    JsonObject(
                        mapOf("type" to JsonPrimitive("edit"), "text" to JsonPrimitive(msg.text))
                    ).toString()
                )
                Outbound.Finish -> socket.send("""{"type":"finish"}""")
            }
            // OkHttp's send returns false when the socket is closing or its outgoing buffer is
            // full, so a false result ends the loop.
            if (!ok) {
                // 发送失败：按 phase 兜底后退出
                when (_phase.value) {
                    Phase.RECORDING -> { onError?.invoke("语音识别连接已断开，请重试"); teardown() }
                    Phase.TRANSCRIBING -> deliver()
                    else -> Unit
                }
                return
            }
        }
    }

    private fun handleServerEvent(raw: String) {
        scope.launch {
            // Malformed JSON, non-object payloads and events without a type are dropped; unknown
            // types, and end outside TRANSCRIBING, have no effect.
            val obj = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return@launch
            val type = obj["type"]?.jsonPrimitive?.content ?: return@launch
            when (type) {
                "partial", "final" -> {
                    val t = obj["text"]?.jsonPrimitive?.content
                    // Empty or missing text leaves the previous transcript in place, so a blank
                    // partial cannot wipe what was already recognized.
                    if (!t.isNullOrEmpty()) _liveText.value = t
                }
                "end" -> if (_phase.value == Phase.TRANSCRIBING) deliver()
                "error" -> {
                    val msg = obj["message"]?.jsonPrimitive?.content ?: "语音识别出错"
                    val code = obj["code"]?.jsonPrimitive?.content
                    // A FUNDS code goes only to onFundsError and any other code goes to onError;
                    // either way the session is torn down.
                    if (code == "FUNDS") onFundsError?.invoke(msg) else onError?.invoke(msg)
                    teardown()
                }
            }
        }
    }

    /** 在 IO 上采集 16kHz 单声道 PCM，分块入 outbound。
     *  会话未就绪时返回错误原因；麦克风初始化失败则异步回调 onError。 */
    private fun startAudioLoop(): String? {
        if (!receiveActive) return "语音流未就绪"
        audioArrived = false
        audioJob = scope.launch(Dispatchers.IO) {
            val sampleRate = 16_000
            val frameShorts = 1_600  // 100ms
            val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minBuf <= 0) return@launch  // getMinBufferSize 返回错误码时静默退出
            // The buffer holds at least two frames, 1,600 shorts × 2 bytes × 2 = 6,400 bytes, or
            // the platform minimum if that is larger.
            val recBufBytes = maxOf(minBuf, frameShorts * 2 * 2)
            val rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufBytes,
            )
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release()
                scope.launch { onError?.invoke("无法启动录音:麦克风初始化失败") }
                return@launch
            }
            // stopAudio/teardown 只 stop 录音；release 在本循环退出后进行。
            recorder = rec
            rec.startRecording()
            val chunker = PcmChunker()
            val frameBuf = ShortArray(frameShorts)
            // The loop ends when stop() from stopAudio or teardown changes the recording state, or
            // when the job is cancelled.
            while (isActive && rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                val n = rec.read(frameBuf, 0, frameBuf.size)
                // Zero or negative read results are skipped without leaving the loop; only the
                // loop condition ends capture.
                if (n <= 0) continue
                audioArrived = true
                val bytes = ByteArray(n * 2)
                // Each 16-bit sample becomes two bytes in little-endian order, so n shorts give
                // n*2 bytes.
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(frameBuf, 0, n)
                // Each chunk returned by feed is queued as its own binary frame.
                for (chunk in chunker.feed(bytes)) outbound.trySend(Outbound.Audio(chunk))
            }
            // 录音停止后把分块器里剩余的尾包也送出。
            chunker.flush()?.let { outbound.trySend(Outbound.Audio(it)) }
            rec.stop()
            rec.release()
            recorder = null
        }
        return null
    }

    /** 停录：stop 当前 recorder，使采集循环自行退出并 release。 */
    private fun stopAudio(flush: Boolean) {
        // Returns when no recorder is live yet, and errors thrown by stop are swallowed.
        val rec = recorder ?: return
        runCatching { rec.stop() }
    }

    /** 麦克风启动检测 + 一次重试，防止收不到音频时静默卡住。 */
    @Volatile private var audioArrived = false
    private var audioRetryUsed = false
    private var audioWatchdogJob: Job? = null
    // There are two windows of 1,200 ms. If no samples arrive in the first, capture restarts once
    // on the same socket; if there are still none after the second, the round fails.
    // audioRetryUsed allows one restart per round and is reset in begin.
    private fun armAudioWatchdog() {
        audioWatchdogJob?.cancel()
        audioWatchdogJob = scope.launch {
            delay(1_200)
            // The watchdog also quits when the round has already ended or moved to TRANSCRIBING.
            if (audioArrived || _phase.value != Phase.RECORDING) return@launch
            if (audioRetryUsed) {
                onError?.invoke("无法启动录音，请关闭后重试")
                teardown()
                return@launch
            }
            audioRetryUsed = true
            stopAudio(flush = false)  // 停死录音流
            // 重开（同一 WS），再给一次机会
            val err = startAudioLoop()
            if (err != null) {
                onError?.invoke("无法启动录音:$err")
                teardown()
                return@launch
            }
            delay(1_200)
            if (!audioArrived) {
                onError?.invoke("无法启动录音，请关闭后重试")
                teardown()
            }
        }
    }

    private fun deliver() {
        val text = _liveText.value.trim()
        // teardown runs before the callback, so phase is already IDLE and a begin called from
        // inside onResult or onError is accepted.
        teardown()
        // Text that is only whitespace is empty after trim and is reported as not heard.
        if (text.isEmpty()) onError?.invoke("没听清，请靠近麦克风重试")
        else onResult?.invoke(text)
    }

    // On an already idle session, teardown finds null jobs and no socket and only cancels the
    // channel again and sets IDLE.
    internal fun teardown() {
        fallbackJob?.cancel()
        fallbackJob = null
        audioWatchdogJob?.cancel()
        audioWatchdogJob = null
        // 只 stop 录音（异常忽略）；release 留给采集循环退出时去做。
        recorder?.let { runCatching { it.stop() } }
        recorder = null
        // Cancelling audioJob ends the capture loop through isActive, after which the loop stops
        // and releases its own AudioRecord.
        audioJob?.cancel(); audioJob = null
        ws?.close(1000, null)
        ws = null
        receiveActive = false
        connectPending = false
        sendJob?.cancel(); sendJob = null
        // After cancel, later trySend calls, such as a late Finish or the capture tail, fail
        // without effect, and sendLoop's iteration ends.
        outbound.cancel()
        _phase.value = Phase.IDLE
        starting = false
    }
}
