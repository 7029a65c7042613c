/*
 * Keeps one long-lived server-sent-events request open against a URL, decodes each event's data as
 * a SessionNoticeFrame and hands it to onFrame on the injected scope. start bumps generation and
 * calls connect, which launches a coroutine that runs the blocking call on Dispatchers.IO, feeds
 * lines through SseParser and refreshes lastActivity. When the stream ends or throws,
 * scheduleReconnect waits with exponential backoff and calls connect again, while a watchdog
 * cancels the call once no line has arrived within heartbeatTimeoutMs. Each deferred callback
 * captures generation at launch and runs only if stopped is false and the value still matches, so
 * work from a replaced or stopped session is dropped.
 */
package com.veldetec.autodev.net

import android.util.Log
import com.veldetec.autodev.model.SessionNoticeFrame
import java.io.IOException
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Request

/**
 * SSE notices 全局通知流客户端，payload 解码为 [SessionNoticeFrame]。
 *
 * 设计要点：
 * - **心跳门**：客户端用任意入站行刷新活跃时间，后台 watchdog 检查是否超过心跳超时阈值
 *   （默认 45s）→ 强制断流重连
 * - **指数退避重连**：1s→30s 封顶，±20% 抖动
 * - **取消/替换安全**：单调 [generation] 防御——旧连接的回调进来时 generation 已变则忽略
 * - **协程宿主**：[scope] 由外部注入
 */
class NoticesSse(
    private val callFactory: Call.Factory,
    private val scope: CoroutineScope,
    private val heartbeatTimeoutMs: Long = 45_000L,
    // 可替换时钟，默认 System.currentTimeMillis()
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** 帧到达回调 */
    var onFrame: ((SessionNoticeFrame) -> Unit)? = null

    /** 401/403 鉴权死——上层据此登出 */
    var onUnauthorized: (() -> Unit)? = null

    /** 连接阶段变更回调——[Phase] 标签告知 UI 状态 */
    var onPhase: ((Phase) -> Unit)? = null

    /** 连接阶段 */
    sealed interface Phase {
        /** 未启动 */
        data object Idle : Phase
        /** 首次连接 */
        data object Connecting : Phase
        /** 已连接，正常收帧中 */
        data object Open : Phase
        /** 断线待重连，[attempt] ≥ 1 */
        data class Reconnecting(val attempt: Int) : Phase
        /** 已 stop()，主动停止 */
        data object Stopped : Phase
    }

    /**
     * ignoreUnknownKeys lets frames with extra fields still decode; any other decode failure is
     * logged and dropped in emit.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private var url: String? = null
    private var token: String? = null

    private var streamJob: Job? = null
    private var watchdogJob: Job? = null
    private var pendingJob: Job? = null

    /**
     * Bumped by start and stop; copies captured by queued callbacks, reconnect jobs and the
     * finally block are compared against it to tell whether they still belong to the current
     * session.
     */
    private var generation = 0
    private var stopped = true
    private var attempt = 0 // 连续失败次数，0=正常
    /**
     * Written by the IO reader loop and read by the watchdog coroutine, hence volatile.
     */
    @Volatile
    private var lastActivity = 0L

    private var activeCall: Call? = null

    /** 当前连接阶段——setter 仅变更时派发并回调 [onPhase] */
    var phase: Phase = Phase.Idle
        private set(value) {
            if (field != value) {
                field = value
                // Listeners run on the scope rather than inline, even when the change happens on
                // the IO thread; equal values, such as Reconnecting with the same attempt, are not
                // re-dispatched.
                scope.launch { onPhase?.invoke(value) }
            }
        }

    /**
     * 启动全局通知流。token 作 `autodev_auth` cookie 注入。
     * **幂等**：generation 自增，旧连接收到回调时 generation 已变则被废弃。
     */
    fun start(url: String, token: String?) {
        this.url = url
        this.token = token
        // The old call and jobs are torn down first; anything of theirs already queued is then
        // filtered out by the new generation.
        cancelAll()
        val gen = ++generation
        stopped = false
        attempt = 0
        Log.i(TAG, "启动 gen=$gen url=$url")
        connect()
    }

    /** 停止整个 SSE 会话——cancel 当前 HTTP/Coroutine + 关掉重连。 */
    fun stop() {
        Log.i(TAG, "停止 gen=$generation")
        cancelAll()
        generation++ // 让所有已入队回调看到旧 generation 后废弃
        stopped = true
        phase = Phase.Stopped
    }

    /** 当前是否处于连接/重连中（非 stopped） */
    fun isStreaming(): Boolean = !stopped

    private fun cancelAll() {
        activeCall?.cancel()
        streamJob?.cancel()
        pendingJob?.cancel()
        watchdogJob?.cancel()
        streamJob = null
        pendingJob = null
        watchdogJob = null
    }

    private fun connect() {
        // Nothing happens if start was never called.
        val baseUrl = url ?: return
        phase = if (attempt == 0) Phase.Connecting else Phase.Reconnecting(attempt)
        // Reset so the watchdog measures from this attempt, not from the previous stream's last
        // line.
        lastActivity = clock()
        val cookieToken = token
        val gen = generation
        Log.i(TAG, "连接中 attempt=$attempt gen=$gen")

        streamJob = scope.launch {
            val request = Request.Builder()
                .url(baseUrl)
                .header("Accept", "text/event-stream")
                .apply { if (cookieToken != null) header("Cookie", "autodev_auth=$cookieToken") }
                .build()
            val call = callFactory.newCall(request)
            // cancelAll and the watchdog cancel this call to unblock the blocking read.
            activeCall = call

            try {
                withContext(Dispatchers.IO) {
                    call.execute().use { response ->
                        when {
                            response.code == 401 || response.code == 403 -> {
                                Log.w(TAG, "鉴权失败 HTTP ${response.code},登出")
                                // Logout is posted to the scope and re-checks generation; stop()
                                // inside it also cancels any reconnect scheduled meanwhile.
                                scope.launch { if (!stopped && generation == gen) { onUnauthorized?.invoke(); stop() } }
                                return@use
                            }
                            // Other non-2xx codes are treated like a dropped connection and go to
                            // backoff.
                            !response.isSuccessful -> throw IOException("HTTP ${response.code}")
                        }

                        Log.i(TAG, "已连接 gen=$gen")
                        phase = Phase.Open
                        attempt = 0
                        startWatchdog()
                        val parser = SseParser()
                        // A response without a body ends the stream the same way EOF does.
                        val source = response.body?.source() ?: return@use
                        while (true) {
                            var line = source.readUtf8Line() ?: break // EOF: 服务端关流
                            lastActivity = clock() // 任意入站行都刷新心跳
                            if (line.endsWith("\r")) line = line.dropLast(1)
                            val frame = parser.feed(line) ?: continue
                            emit(frame)
                        }
                    }
                }
            } catch (e: Exception) {
                // 断线/取消——走退避重连
            } finally {
                // A late finally from a superseded stream must not clear the newer call.
                if (generation == gen) activeCall = null
            }
            if (!stopped && generation == gen) scheduleReconnect()
        }
    }

    private fun emit(frame: SseParser.Frame) {
        // Only Event frames carry a payload.
        if (frame !is SseParser.Frame.Event) return
        val payload = runCatching {
            json.decodeFromString(SessionNoticeFrame.serializer(), frame.data)
        }.getOrNull() ?: run {
            Log.w(TAG, "通知帧解码失败: ${frame.data.take(200)}")
            return
        }
        val gen = generation
        scope.launch { if (!stopped && generation == gen) onFrame?.invoke(payload) }
    }

    /**
     * 心跳看门狗：每 5s 检查一次，超过 [heartbeatTimeoutMs] 无活动=断流。直接 cancel
     * 当前 call，streamJob 收异常后走退避重连。
     */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (true) {
                // Checked every 5 s, so with the default a stall is noticed 45 to 50 s after the
                // last line.
                delay(5_000)
                if (stopped) return@launch
                if (clock() - lastActivity > heartbeatTimeoutMs) {
                    Log.w(TAG, "心跳超时 ${clock() - lastActivity}ms,掐断连接重连")
                    // Cancelling makes the blocking read throw, so the stream coroutine
                    // reconnects; the next successful connect restarts the watchdog.
                    activeCall?.cancel()
                    return@launch
                }
            }
        }
    }

    private fun scheduleReconnect() {
        // Post-increment: attempt 0 waits about 1 s and reports Reconnecting(1), then 2, 4, 8, 16
        // s; attempt 5 would give 32, capped to 30.
        val base = minOf(30.0, pow(2.0, attempt++))
        // ±20% 抖动
        val delayMs = max(0.5, base + Random.nextDouble(-0.2, 0.2) * base) * 1000
        Log.w(TAG, "连接断开,${delayMs.toInt()}ms 后第 $attempt 次重连")
        phase = Phase.Reconnecting(attempt)
        val gen = generation
        // cancelAll cancels this job, so start or stop aborts a pending reconnect.
        pendingJob = scope.launch {
            delay(delayMs.toLong())
            if (!stopped && generation == gen) connect()
        }
    }

    private fun pow(base: Double, n: Int): Double {
        return Math.pow(base, n.toDouble())
    }

    private companion object {
        const val TAG = "WudaoNoticesSse"
    }
}
