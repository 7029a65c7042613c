/*
 * Streams server-sent events through an OkHttp call on the given coroutine scope, decodes each
 * data frame as a ChatEvent and hands it to the callbacks. start() bumps a generation counter and
 * calls connect(), which runs the blocking read on Dispatchers.IO; every later state change or
 * callback compares the generation it captured with the current one, so an outdated connection
 * goes silent. A watchdog cancels the active call when no line has arrived within the heartbeat
 * timeout, which makes the read throw. scheduleReconnect then waits an exponentially growing,
 * jittered delay before connecting again, while a 401 or 403 reply goes to onUnauthorized and
 * stop().
 */
package com.veldetec.autodev.net

import android.util.Log
import com.veldetec.autodev.model.ChatEvent
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Request

/**
 * SSE 客户端。
 *
 * 设计要点:
 * - 所有对外事件(phase/event/replayEnd)都在 scope 上派发。
 * - 任何状态改变与回调都绑定当前 generation;旧生成的任何异步结果直接丢弃。
 * - 存活哨兵按最后活动时间检测,超过 heartbeatTimeoutMs 未收到数据则强制断连重连。
 * - 断连后按指数退避 + 抖动重连。
 * - 401/403 不重连,通知上层登出。
 * - 日志带 generation + seq,便于复现时间线。
 */
class SseClient(
    private val callFactory: Call.Factory,
    private val scope: CoroutineScope,
    private val heartbeatTimeoutMs: Long = 45_000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /** 客户端生命周期阶段。 */
    sealed interface Phase {
        data object Idle : Phase
        data object Connecting : Phase
        data object Open : Phase
        data class Reconnecting(val attempt: Int) : Phase
        data object Stopped : Phase
    }

    private var _phase: Phase = Phase.Idle
    /**
     * Incremented by both start() and stop(); each coroutine captures it at launch and drops its
     * result once the value has moved on.
     */
    private var generation = 0
    /**
     * Starts true, so isStreaming() is false until start() is called.
     */
    private var stopped = true

    var onEvent: ((ChatEvent) -> Unit)? = null
    var onPhase: ((Phase) -> Unit)? = null
    var onUnauthorized: (() -> Unit)? = null
    var onReplayEnd: (() -> Unit)? = null

    /** 当前阶段(对外只读)。 */
    val phase: Phase get() = _phase

    private fun setPhase(p: Phase) {
        // Phases compare by value, so the Reconnecting(1) set in scheduleReconnect and set again
        // by the following connect() fires onPhase only once.
        if (_phase != p) {
            _phase = p
            // 在 scope 上派发阶段回调
            scope.launch { onPhase?.invoke(p) }
        }
    }

    private var attempt = 0
    private var url: String? = null
    private var token: String? = null
    private var streamJob: Job? = null
    private var pendingJob: Job? = null
    private var watchdogJob: Job? = null
    /**
     * Written by the read loop on an IO thread and read by the watchdog coroutine, hence volatile.
     */
    @Volatile private var lastActivity = 0L
    private var activeCall: Call? = null

    private val json = Json { ignoreUnknownKeys = true }

    // ---------- 公共入口 ----------

    /** 启动(或重新启动)。任何已有连接都会被彻底取消。 */
    fun start(url: String, token: String?) {
        this.url = url
        this.token = token
        // Cancelling before the generation bump tears down the old call and jobs, and the bump
        // then invalidates anything they still have in flight.
        cancelAll()
        generation++
        stopped = false
        attempt = 0
        Log.i(TAG, "启动 gen=$generation url=$url")
        connect()
    }

    /** 停止,不再自动重连。 */
    fun stop() {
        Log.i(TAG, "停止 gen=$generation")
        cancelAll()
        generation++           // 让旧异步回调全部失效
        stopped = true
        setPhase(Phase.Stopped)
    }

    fun isStreaming(): Boolean = !stopped

    // ---------- 内部实现 ----------

    private fun cancelAll() {
        // Cancelling the call is what unblocks a read stuck in execute() or readUtf8Line(), since
        // cancelling the coroutine alone does not interrupt blocking IO.
        activeCall?.cancel()
        streamJob?.cancel(); pendingJob?.cancel(); watchdogJob?.cancel()
        streamJob = null; pendingJob = null; watchdogJob = null
    }

    private fun connect() {
        val u = url ?: return
        setPhase(if (attempt == 0) Phase.Connecting else Phase.Reconnecting(attempt))
        lastActivity = clock()

        val t = token          // Cookie 鉴权,可能为 null
        val gen = generation
        Log.i(TAG, "连接中 attempt=$attempt gen=$gen url=$u")
        streamJob = scope.launch {
            val request = Request.Builder().url(u)
                .header("Accept", "text/event-stream")
                .apply { if (t != null) header("Cookie", "$AUTH_COOKIE=$t") }
                .build()
            val call = callFactory.newCall(request)
            // Kept so the watchdog and cancelAll() can cancel this request.
            activeCall = call
            try {
                withContext(Dispatchers.IO) {
                    call.execute().use { resp ->
                        if (!resp.isSuccessful) {
                            if (resp.code == 401 || resp.code == 403) {
                                Log.w(TAG, "鉴权失败 HTTP ${resp.code},登出")
                                // Runs on the scope rather than the IO thread, and the generation
                                // check keeps a stale connection from logging out a newer one.
                                scope.launch {
                                    if (!stopped && generation == gen) {
                                        onUnauthorized?.invoke(); stop()
                                    }
                                }
                            } else {
                                throw IOException("HTTP ${resp.code}")
                            }
                            return@use
                        }
                        // 响应成功即视为已连接;已被停止或重启的旧连接不再改状态
                        if (stopped || generation != gen) return@use
                        Log.i(TAG, "已连接 gen=$gen")
                        setPhase(Phase.Open)
                        // A successful open resets backoff, so the next drop waits about one
                        // second again.
                        attempt = 0
                        startWatchdog()
                        val parser = SseParser()
                        val source = resp.body?.source() ?: return@use
                        while (true) {
                            val line = source.readUtf8Line() ?: break
                            lastActivity = clock()
                            // Strips the carriage return of CRLF line endings; a null from feed
                            // means this line yields no frame to dispatch.
                            val frame = parser.feed(line.removeSuffix("\r"))
                                ?: continue
                            emit(frame, gen)
                        }
                    }
                }
            } catch (e: Exception) {
                // 断连统一进重连;401/403 由登出回调中的 stop() 阻断。
            } finally {
                // A restart may already have stored a newer call in activeCall, so only the owning
                // generation clears it.
                if (generation == gen) activeCall = null
            }
            // Reached after an HTTP error, any exception (including watchdog cancellation) or a
            // clean end of stream, so each of these leads to a reconnect.
            if (!stopped && generation == gen) scheduleReconnect()
        }
    }

    private fun emit(frame: SseParser.Frame, gen: Int) {
        when (frame) {
            is SseParser.Frame.Event -> {
                // Undecodable frames become null, are logged with their first 200 characters, and
                // are dropped.
                val ev = runCatching { json.decodeFromString<ChatEvent>(frame.data) }.getOrNull()
                if (ev == null) { Log.w(TAG, "事件解码失败: ${frame.data.take(200)}"); return }
                // gen is this connection's generation, so a frame an older connection still reads
                // after a restart, or one that a restart overtakes before dispatch, is dropped.
                scope.launch {
                    if (!stopped && generation == gen) {
                        // The replay_end kind goes to onReplayEnd and is never passed to onEvent.
                        if (ev.kind == "replay_end") {
                            Log.i(TAG, "回放结束哨兵 gen=$gen")
                            onReplayEnd?.invoke()
                        } else {
                            Log.d(TAG, "事件 seq=${ev.seq} kind=${ev.kind} gen=$gen")
                            onEvent?.invoke(ev)
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    /** 存活哨兵:超过心跳阈值未收到任何字节 → 断连重连。 */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (true) {
                delay(CHECK_INTERVAL_MS)
                if (stopped) break
                // Checked only every 5 s, so with the default 45 000 ms a silent stream is cut
                // between 45 and 50 s after its last line.
                if (clock() - lastActivity > heartbeatTimeoutMs) {
                    Log.w(TAG, "心跳超时 ${clock() - lastActivity}ms,掐断连接重连")
                    activeCall?.cancel()
                    // 取消会让 connect() 中的读取抛出异常,随后触发重连
                    break
                }
            }
        }
    }

    /** 指数退避 + 抖动 的重连调度。 */
    private fun scheduleReconnect() {
        // Base delay is 2^attempt seconds, capped at 30: attempt 0 gives 1 s, attempt 3 gives 8 s,
        // attempt 5 gives 32 capped to 30; jitter of ±20% turns 8 s into 6.4 to 9.6 s, floored at
        // 0.5 s, then converted to milliseconds.
        val exp = Math.min(MAX_BACKOFF, 2.0.pow(attempt))
        val jitter = exp * (Random.nextDouble(-JITTER, JITTER))
        val delayMs = ((exp + jitter).coerceAtLeast(MIN_BACKOFF)) * 1000
        Log.w(TAG, "连接断开,${delayMs.toInt()}ms 后第 ${attempt + 1} 次重连")
        // Incremented after the delay is computed, so the first reconnect uses attempt 0.
        attempt++
        setPhase(Phase.Reconnecting(attempt))
        val gen = generation
        pendingJob = scope.launch {
            delay(delayMs.toLong())
            // A stop() or start() during the wait changes the generation, so the stale reconnect
            // does nothing.
            if (!stopped && generation == gen) connect()
        }
    }

    private fun Double.pow(n: Int): Double = Math.pow(this, n.toDouble())

    private companion object {
        const val TAG = "WudaoSse"
        // Sent as a Cookie header in the form name=token.
        const val AUTH_COOKIE = "autodev_auth"
        const val CHECK_INTERVAL_MS = 5_000L
        const val MIN_BACKOFF = 0.5
        const val MAX_BACKOFF = 30.0
        const val JITTER = 0.2
    }
}
