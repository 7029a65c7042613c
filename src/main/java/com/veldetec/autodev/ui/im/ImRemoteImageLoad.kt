/*
 * Downloads the image for key from env.im.imageURL and decodes it with decodeSampled(1024),
 * returning false on a null URL, a null decode or any error.
 */
package com.veldetec.autodev.ui.im

import com.veldetec.autodev.app.AppEnvironment
import java.net.HttpURLConnection
import java.net.URL

/** 远端图片：取得图片 URL 后下载并按 1024 采样解码；取不到或出错时结果为 false。 */
internal suspend fun loadRemoteImage(env: AppEnvironment, key: String): Any =
    runCatching {
        val url = env.im.imageURL(key) ?: return@runCatching false
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect, 30 s to read.
            connectTimeout = 15_000; readTimeout = 30_000 }
        conn.inputStream.use { it.readBytes() }.decodeSampled(1024) ?: false
    }.getOrElse { false }
