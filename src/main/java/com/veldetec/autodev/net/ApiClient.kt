/*
 * Sends requests to the server through OkHttp and decodes JSON replies with kotlinx.serialization,
 * exposing each call as a suspend function. A request passes through callFor and buildRequest,
 * which read the base URL and token at call time. It then goes through await, which suspends on
 * the async call, and performText, which records any renewed token and reads the body. Finally
 * throwIfError turns a non-2xx reply into an ApiError. Login, password and phone changes also
 * return the token found in Set-Cookie. A second client without a call timeout serves event
 * streams, and the URL helpers build event, notice and speech addresses from the same base.
 */
package com.veldetec.autodev.net

import android.util.Log
import com.veldetec.autodev.model.AppMountsResponse
import com.veldetec.autodev.model.ChangePasswordBody
import com.veldetec.autodev.model.ChangePhoneBody
import com.veldetec.autodev.model.LoginBody
import com.veldetec.autodev.model.LoginStatusBody
import com.veldetec.autodev.model.ProfileResponse
import com.veldetec.autodev.model.ResetPasswordBody
import com.veldetec.autodev.model.SendCodeBody
import com.veldetec.autodev.model.SendCodeResponse
import com.veldetec.autodev.model.SessionUser
import com.veldetec.autodev.model.SwitchAccountBody
import com.veldetec.autodev.model.UpdateProfileBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 与服务端通信的客户端（OkHttp +
 * kotlinx.serialization）。每个请求携带 Cookie: autodev_auth=<token>,并对错误响应 { "error": "..." } 做统一解析。
 */
class ApiClient(
    // 基址与令牌以函数注入，每次请求时读取；响应中续期的令牌经 onTokenRenewed 回调交出。
    private val baseURL: () -> String,
    private val tokenProvider: () -> String?,
) {
    /** 令牌被服务端续期（响应 Set-Cookie 回写）时调用。 */
    var onTokenRenewed: ((String) -> Unit)? = null

    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. coerceInputValues
     * lets a null or unknown enum value fall back to the property's default where one exists. The
     * instance is public so other code can decode with the same settings.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // 主客户端：连接 10 秒 / 读 30 秒 / 调用 120 秒。
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .cookieJar(CookieJar.NO_COOKIES) // 令牌改走请求头，不让 OkHttp 自动管 cookie
            .build()

    // 由主客户端派生：读取超时 75 秒，不设调用总超时，长连接的事件流不会被掐断。
    private val sseClient: OkHttpClient =
        client.newBuilder()
            .readTimeout(75, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()

    /** SSE 流专用 OkHttpClient（不会被请求超时掐断）。 */
    fun sseCallFactory(): OkHttpClient = sseClient

    /** WebSocket 复用主客户端的连接池 / 超时。 */
    fun wsCallFactory(): OkHttpClient = client

    /** 当前会话令牌。 */
    fun tokenValue(): String? = tokenProvider()

    /** 以 JSON 格式发请求并 decode 响应。 */
    suspend fun <T> request(endpoint: Endpoint, deserializer: DeserializationStrategy<T>): T {
        // performText has already passed any renewed token to onTokenRenewed before the status is
        // checked.
        val (text, response) = performText(endpoint)
        throwIfError(text, response)
        // Error statuses never get here because throwIfError throws first. Only a 2xx body that
        // does not fit the deserializer is logged, using its first 300 characters, and becomes
        // ApiError.Decoding.
        return runCatching { json.decodeFromString(deserializer, text) }
            .getOrElse { cause ->
                Log.w(TAG, "解析失败 ${endpoint.method} /${endpoint.path.joinToString("/")}: ${cause.message} body=${text.take(300)}")
                throw ApiError.Decoding(cause.message ?: cause.toString())
            }
    }

    /** 不解析响应体的请求。 */
    suspend fun requestVoid(endpoint: Endpoint) {
        // The body is still read in full, so an error reply's JSON message is available to
        // throwIfError.
        val (text, response) = performText(endpoint)
        throwIfError(text, response)
    }

    /** 带进度地把二进制流下载到 [dest]；错误响应会以 JSON 错误体方式抛出。 */
    suspend fun downloadToFile(
        endpoint: Endpoint,
        dest: File,
        progress: ((Float) -> Unit)? = null,
    ) {
        // This method does not use performText, because the body must be streamed to disk rather
        // than read into a string.
        val response = await(callFor(endpoint))
        captureRenewedToken(response)
        try {
            if (!response.isSuccessful) {
                // The body is read as text only so the error JSON can be parsed. throwIfError
                // always throws for a non-success status, so the code below runs only for 2xx
                // replies.
                val errText = try { response.body?.string().orEmpty() } catch (e: IOException) { throw ApiError.Network(e.message ?: "响应中断") }
                throwIfError(errText, response)
            }
            val body = response.body ?: throw ApiError.BadResponse
            // contentLength is -1 when the server sends no length, and then progress is never
            // reported.
            val total = body.contentLength()
            dest.parentFile?.mkdirs()
            // The blocking stream reads and file writes run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                body.byteStream().use { input ->
                    FileOutputStream(dest).use { output ->
                        val buf = ByteArray(64 * 1024)
                        var written = 0L
                        // Starting at -1 makes the first chunk always report. For example, with a
                        // 100 MiB file and 64 KiB reads, each read adds about 0.06%, so roughly
                        // every sixteenth read reports.
                        var lastReported = -1f
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            written += n
                            if (total > 0 && progress != null) {
                                // The cap keeps the value at 1 if more bytes arrive than
                                // Content-Length declared.
                                val p = (written.toFloat() / total).coerceAtMost(1f)
                                // 节流：每约 1%（或完成时）上报一次，避免刷爆 UI。
                                if (p - lastReported >= 0.01f || p >= 1f) {
                                    progress(p)
                                    lastReported = p
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The response is closed on every path, including when throwIfError throws or the file
            // write fails.
            response.close()
        }
    }

    suspend fun login(body: LoginBody): String? {
        val endpoint = Endpoints.login(body)
        val (text, response) = performText(endpoint)
        // A 409 reply whose body has needRegister true becomes NeedRegister. Any other 409, or one
        // whose body fails to decode, falls through to the normal error mapping.
        if (response.code == 409) {
            val statusBody = runCatching { json.decodeFromString(LoginStatusBody.serializer(), text) }.getOrNull()
            if (statusBody?.needRegister == true) {
                throw ApiError.NeedRegister(statusBody.error ?: "该手机号未注册,请设置密码完成注册")
            }
        }
        throwIfError(text, response)
        // Returns the first token found in Set-Cookie, or null if there is none. If that token
        // differs from the current one, onTokenRenewed has already fired.
        return setCookieToken(response)
    }

    suspend fun sendSmsCode(phone: String): SendCodeResponse =
        request(Endpoints.sendSmsCode(SendCodeBody(phone)), SendCodeResponse.serializer())

    suspend fun resetPassword(phone: String, code: String, newPassword: String) =
        requestVoid(Endpoints.resetPassword(ResetPasswordBody(phone, code, newPassword)))

    /**
     * Both current and code are sent as given, so the body may carry either one or both.
     */
    suspend fun changePassword(current: String?, code: String? = null, next: String): String? {
        val endpoint = Endpoints.changePassword(ChangePasswordBody(current, code, next))
        val (text, response) = performText(endpoint)
        throwIfError(text, response)
        return setCookieToken(response)
    }

    suspend fun updateProfile(displayName: String): SessionUser? {
        val endpoint = Endpoints.updateProfile(UpdateProfileBody(displayName))
        val (text, response) = performText(endpoint)
        throwIfError(text, response)
        // A 2xx reply whose body cannot be decoded yields null instead of an error.
        return runCatching { json.decodeFromString(ProfileResponse.serializer(), text).user }.getOrNull()
    }

    suspend fun switchAccount(body: SwitchAccountBody): ProfileResponse? {
        val endpoint = Endpoints.switchAccount(body)
        val (text, response) = performText(endpoint)
        throwIfError(text, response)
        return runCatching { json.decodeFromString(ProfileResponse.serializer(), text) }.getOrNull()
    }

    /**
     * The user and the new token are each null on their own when missing, so a caller can get a
     * user without a token or the reverse.
     */
    suspend fun changePhone(phone: String, code: String, currentPassword: String?): Pair<SessionUser?, String?> {
        val endpoint = Endpoints.changePhone(ChangePhoneBody(phone, code, currentPassword))
        val (text, response) = performText(endpoint)
        throwIfError(text, response)
        val user = runCatching { json.decodeFromString(ProfileResponse.serializer(), text).user }.getOrNull()
        return user to setCookieToken(response)
    }

    // /api/projects/...
    fun eventsURL(projectId: String, sessionId: String, since: Int? = null): String {
        val builder = baseURL().toHttpUrl().newBuilder()
        builder.addPathSegment("api")
        builder.addPathSegment("projects")
        builder.addPathSegment(projectId)
        builder.addPathSegment("sessions")
        builder.addPathSegment(sessionId)
        builder.addPathSegment("events")
        // 显式请求 tail 模式。
        builder.addQueryParameter("mode", "tail")
        if (since != null) builder.addQueryParameter("since", since.toString())
        return builder.build().toString()
    }

    /** 通知接口的完整 URL：<base>/api/me/notices。 */
    fun noticesURL(): String {
        val builder = baseURL().toHttpUrl().newBuilder()
        builder.addPathSegment("api")
        builder.addPathSegment("me")
        builder.addPathSegment("notices")
        return builder.build().toString()
    }

    /** 语音输入(STT)WebSocket 的地址:http→ws、https→wss,加 /api/stt/ws;基址无法解析时返回 null。 */
    fun sttWebSocketURL(): String? = runCatching {
        // An unparseable base URL makes toHttpUrl throw, and runCatching turns that into null.
        val url = baseURL().toHttpUrl()
        val scheme = if (url.scheme == "https") "wss" else "ws"
        val port = if (url.port == 80 || url.port == 443) "" else ":${url.port}"
        "$scheme://${url.host}$port/api/stt/ws"
    }.getOrNull()

    /** 认证 Cookie 头值(autodev_auth=<token>);无会话返回 null。 */
    fun sttCookieHeader(): String? = tokenProvider()?.let { "autodev_auth=$it" }

    // ── 应用市场 ───────────────────────────────────────────────────
    suspend fun appMounts(projectId: String): AppMountsResponse =
        request(Endpoints.appMounts(projectId), AppMountsResponse.serializer())

    suspend fun setAppMount(projectId: String, capabilityId: String, enabled: Boolean) =
        requestVoid(Endpoints.setAppMount(projectId, capabilityId, enabled))

    // MARK: - 内部实现

    /** 一次请求的文本响应体与响应本身。 */
    private suspend fun performText(endpoint: Endpoint): Pair<String, Response> {
        // await() 把 OkHttp 的 IOException 统一转成 ApiError.Network；读取响应体时的 IOException 同样转换。
        val response = await(callFor(endpoint))
        // The token is captured before the body is read, so a renewal is not lost if reading the
        // body fails.
        captureRenewedToken(response)
        val text = try {
            response.body?.string() ?: ""
        } catch (e: IOException) {
            throw ApiError.Network(e.message ?: "响应中断")
        }
        return text to response
    }

    /** 为端点构造 OkHttp 调用；端点自带超时时用它覆盖调用超时与读取超时。 */
    private fun callFor(endpoint: Endpoint): Call {
        // A build failure such as a bad base URL is logged and rethrown as-is, not wrapped in an
        // ApiError.
        val request = try {
            buildRequest(endpoint)
        } catch (e: Exception) {
            Log.w(TAG, "请求构建失败 ${endpoint.method} /${endpoint.path.joinToString("/")}: ${e.javaClass.simpleName}: ${e.message}")
            throw e
        }
        // newBuilder shares the main client's connection pool and dispatcher. An endpoint timeout
        // of ms replaces both the call and read timeouts, while the connect timeout stays at 10
        // seconds.
        val ms = endpoint.timeoutMs ?: return client.newCall(request)
        val c = client.newBuilder()
            .callTimeout(ms, TimeUnit.MILLISECONDS)
            .readTimeout(ms, TimeUnit.MILLISECONDS)
            .build()
        return c.newCall(request)
    }

    private fun captureRenewedToken(response: Response) {
        // Set-Cookie on an error reply is ignored, so only successful replies can renew the token.
        if (response.isSuccessful) {
            val token = setCookieToken(response)
            // Comparing with the current token keeps the callback from firing when the server
            // repeats the same value.
            if (token != null && token != tokenProvider()) {
                onTokenRenewed?.invoke(token)
            }
        }
    }

    private fun setCookieToken(response: Response): String? {
        // The first Set-Cookie header for which CookieHeader.parseToken returns a value wins, and
        // later headers are not checked.
        for (header in response.headers("Set-Cookie")) {
            CookieHeader.parseToken(header)?.let { return it }
        }
        return null
    }

    private fun buildRequest(endpoint: Endpoint): Request {
        val builder = baseURL().toHttpUrl().newBuilder()
        for (seg in endpoint.path) builder.addPathSegment(seg)
        for ((k, v) in endpoint.query) builder.addQueryParameter(k, v)

        val type = "application/json".toMediaType()
        val requestBody: RequestBody? = when {
            endpoint.body != null -> endpoint.body.toRequestBody(type)
            // 没有 body 的 POST/PUT/PATCH 发送零字节 JSON body。
            endpoint.method in BODY_REQUIRED -> ByteArray(0).toRequestBody(type)
            else -> null
        }

        val requestBuilder = Request.Builder().url(builder.build()).method(endpoint.method, requestBody)
        // The token is read again here, and no Cookie header is added when there is no session.
        tokenProvider()?.let { requestBuilder.header("Cookie", "autodev_auth=$it") }
        return requestBuilder.build()
    }

    private fun throwIfError(bodyText: String, response: Response) {
        if (response.isSuccessful) return

        val request = response.request
        Log.w(TAG, "HTTP ${response.code} ${request.method} ${request.url} body=${bodyText.take(300)}")

        // A body that is not JSON, or not a JSON object, gives null, so message and code are null
        // too.
        val jsonObj = runCatching { json.parseToJsonElement(bodyText) as? JsonObject }.getOrNull()

        // 错误体 { "error": "..." } 中的消息。
        val message = (jsonObj?.get("error") as? JsonPrimitive)?.content

        // The status checks run before the code field is read. A 401 carrying code FUNDS therefore
        // still becomes Unauthorized.
        if (response.code == 401) throw ApiError.Unauthorized(message)
        if (response.code == 410) throw ApiError.Expired(message ?: "文件已过期")

        val code = (jsonObj?.get("code") as? JsonPrimitive)?.content
        if (code == "FUNDS") throw ApiError.Funds(message ?: "算力不足,请充值后再试")

        // For example, a 500 with {"error":"x"} becomes ServerMessage("x"), while a 500 with an
        // HTML page becomes BadResponse.
        throw if (message != null) ApiError.ServerMessage(message) else ApiError.BadResponse
    }

    /** 挂起等待 OkHttp 异步调用的结果；协程取消时一并取消调用。 */
    private suspend fun await(call: Call): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        // OkHttp runs the callbacks on its own dispatcher threads, and they resume the coroutine
        // from there.
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Resume only while the continuation is active, since cancellation may already
                // have finished it; a response nobody takes is closed.
                if (cont.isActive) cont.resume(response) else response.close()
            }
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "网络失败 ${call.request().method} ${call.request().url}: ${e.message}")
                // A failure that arrives after cancellation is only logged and then dropped.
                if (cont.isActive) cont.resumeWithException(ApiError.Network(e.message ?: "网络错误"))
            }
        })
    }

    /**
     * BODY_REQUIRED lists the methods that buildRequest gives an empty body when the endpoint has
     * none.
     */
    companion object {
        private const val TAG = "WudaoApi"
        /** POST/PUT/PATCH 必须带 body。 */
        private val BODY_REQUIRED = setOf("POST", "PUT", "PATCH")
    }
}

/** 类型安全的便捷入口,按 reified 类型自动取序列化器 */
suspend inline fun <reified T : Any> ApiClient.request(endpoint: Endpoint): T =
    request(endpoint, serializer<T>())
