/*
 * Downloads the version manifest from the configured backend and returns its android section. It
 * also compares dotted version strings against the installed version name. fetchLatest runs
 * synchronously and blocks the calling thread until the call ends or times out.
 */
package com.veldetec.autodev.net

import com.veldetec.autodev.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdateChecker {
    val currentVersion: String get() = BuildConfig.VERSION_NAME

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The call timeout caps the whole request, connect and read together, at 20 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /** 拉取远端 android 段。HTTP 异常、内容为空或解析失败时抛 [AppUpdateException]。 */
    fun fetchLatest(): AppUpdateInfo {
        // 每次请求在 URL 后附加时间戳参数
        val request = Request.Builder()
            .url("${ApiConfig.VERSION_MANIFEST_URL}?t=${System.currentTimeMillis()}")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw AppUpdateException("版本服务返回异常(HTTP ${response.code})")
            }
            val body = response.body?.string() ?: throw AppUpdateException("版本信息为空")
            // Any decoding failure is replaced by one fixed message, and the original cause is
            // dropped.
            return runCatching { json.decodeFromString(AppUpdateManifest.serializer(), body) }
                .getOrElse { throw AppUpdateException("版本信息解析失败,请稍后重试") }
                .android
        }
    }

    /**
     * 语义比较:a < b → -1,a == b → 0,a > b → 1。
     *   按 "." 分段转 Int(任一段非数字 → 返回 null),
     *   缺失分段按 0 补齐比较(2.0 == 2.0.0)。
     */
    fun compareVersion(a: String, b: String): Int? {
        // The non-local return inside map exits compareVersion itself, so a single bad segment, as
        // in "2.0-beta", makes the whole result null.
        val ap = a.split(".").map { it.toIntOrNull() ?: return null }
        val bp = b.split(".").map { it.toIntOrNull() ?: return null }
        val n = maxOf(ap.size, bp.size)
        for (i in 0 until n) {
            val x = ap.getOrElse(i) { 0 }
            val y = bp.getOrElse(i) { 0 }
            // Example: for "2.1" against "2.0.5", the second segment compares 1 with 0 and returns
            // 1 before the padded third segment is reached.
            if (x != y) return if (x < y) -1 else 1
        }
        return 0
    }
}
