package com.veldetec.autodev.net

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * 直连外部地址（OSS 预签名 PUT、图片 GET）的裸 HTTP：不带 autodev_auth Cookie。
 * 失败统一抛 [ApiError]：传输错误 → Network，非 2xx → ServerMessage。
 */
object HttpFetch {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(5, TimeUnit.MINUTES)
        .build()

    /** PUT [file] 原始字节到 [url]；[progress] 回传 0..1，约每 1% 上报一次。 */
    suspend fun putFile(url: String, file: File, mime: String, progress: ((Float) -> Unit)? = null): Unit =
        withContext(Dispatchers.IO) {
            val body = object : RequestBody() {
                override fun contentType(): MediaType? = mime.toMediaTypeOrNull()
                override fun contentLength(): Long = file.length()
                override fun writeTo(sink: BufferedSink) {
                    val total = file.length()
                    var sent = 0L
                    var lastReported = -1f
                    file.source().use { source ->
                        while (true) {
                            val n = source.read(sink.buffer, 64 * 1024)
                            if (n < 0) break
                            sink.emit()
                            sent += n
                            val p = if (total > 0) (sent.toFloat() / total).coerceAtMost(1f) else 1f
                            if (progress != null && (p - lastReported >= 0.01f || p >= 1f)) {
                                progress(p)
                                lastReported = p
                            }
                        }
                    }
                }
            }
            execute(Request.Builder().url(url).put(body).build())
        }

    /** GET [url] 的全部字节。 */
    suspend fun bytes(url: String): ByteArray = withContext(Dispatchers.IO) {
        execute(Request.Builder().url(url).get().build())
    }

    private fun execute(request: Request): ByteArray {
        val call = client.newCall(request)
        try {
            call.execute().use { response ->
                val bytes = response.body?.bytes() ?: ByteArray(0)
                if (!response.isSuccessful) {
                    if (response.code == 410) throw ApiError.Expired("文件已过期")
                    throw ApiError.ServerMessage("HTTP ${response.code}")
                }
                return bytes
            }
        } catch (e: IOException) {
            throw ApiError.Network(e.message ?: "网络错误")
        }
    }
}
