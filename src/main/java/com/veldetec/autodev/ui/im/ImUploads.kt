/*
 * Turns picked images and documents into temporary files in the app cache that the IM store can
 * upload. The image path runs on the main thread. It shows thumbnails and a busy/progress state
 * while a send coroutine runs. When the send ends, the coroutine clears that state and deletes the
 * files, whatever the outcome. The document path checks the size, copies the file off the main
 * thread, and shows a Toast when the file cannot be sent.
 */
package com.veldetec.autodev.ui.im

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.ImLimits
import com.veldetec.autodev.store.ImStore
import com.veldetec.autodev.ui.chat.decodeBytesSized
import com.veldetec.autodev.ui.chat.resolveUriMeta
import java.io.File
import java.net.URLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 按最长边 [maxEdge] 采样解码(不小于目标)。 */
internal fun ByteArray.decodeSampled(maxEdge: Int): Bitmap? = decodeBytesSized(this, maxEdge, maxEdge)

/**
 * Reads the whole file into memory before sampling, so memory use follows the file size, not
 * maxEdge.
 */
internal fun decodeSampled(file: File, maxEdge: Int): Bitmap? = file.readBytes().decodeSampled(maxEdge)

/**
 * 发一批图片字节(名, 字节): 写成缓存临时文件 → 缩略图占位 → [ImStore.sendImages];
 * 结束后清占位、删临时文件, 失败 Toast。须在主线程调用。
 */
internal fun sendImageData(
    context: Context,
    scope: CoroutineScope,
    imageBusy: MutableState<Boolean>,
    imageProgress: MutableState<Float?>,
    pendingThumbs: MutableState<List<Bitmap>>,
    env: AppEnvironment,
    peerId: String,
    images: List<Pair<ByteArray, String>>,
) {
    val uploads = loadUploads {
        images.map { (bytes, name) ->
            val file = File.createTempFile("im_", "_$name", context.cacheDir)
            file.writeBytes(bytes)
            // The MIME type is guessed from the name's extension, so "a.png" gives image/png, and
            // a name without a known extension falls back to image/jpeg; the size is the byte
            // count already in memory.
            ImStore.ImImageUpload(file, name, URLConnection.guessContentTypeFromName(name) ?: "image/jpeg", bytes.size.toLong())
        }
    }
    // When loadUploads yields nothing, the failure is shown and no send is launched, so no busy
    // state is left behind.
    if (uploads.isEmpty()) { showImageReadFailed(context); return }
    pendingThumbs.value = decodeUploads(uploads)
    // Progress starts as null and changes only when sendImages calls back with a value.
    imageBusy.value = true; imageProgress.value = null
    scope.launch {
        // The finally block resets the busy, progress and thumbnail state and deletes every temp
        // file even if sendImages throws or the scope is cancelled; the exception still
        // propagates, so the Toast below runs only on a normal return with a non-null error.
        val error = try {
            env.im.sendImages(peerId, uploads) { imageProgress.value = it }
        } finally {
            imageBusy.value = false; imageProgress.value = null; pendingThumbs.value = emptyList()
            uploads.forEach { it.file.delete() }
        }
        if (error != null) Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    }
}

/** 把选中的文档复制成缓存文件; 超过 100MB 或读不出时 Toast 并返回 null。 */
internal suspend fun resolveDocUri(context: Context, uri: Uri): ImStore.ImFileUpload? {
    val (name, mime, size) = resolveUriMeta(context, uri) ?: return null
    // The size is checked from the metadata before any copying, so an oversized document is
    // rejected without being read.
    if (size > ImLimits.FILE_MAX_BYTES) {
        Toast.makeText(context, "「$name」超过 100MB,无法发送", Toast.LENGTH_SHORT).show()
        return null
    }
    val file = withContext(Dispatchers.IO) {
        // Any failure, including a null stream that makes !! throw, turns into null here and is
        // reported by the Toast below.
        runCatching {
            val tmp = File.createTempFile("im_", "_$name", context.cacheDir)
            context.contentResolver.openInputStream(uri)!!.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            tmp
        }.getOrNull()
    }
    if (file == null) {
        Toast.makeText(context, "「$name」读取失败", Toast.LENGTH_SHORT).show()
        return null
    }
    // The length comes from the copied file rather than the metadata, so it counts the bytes
    // actually written.
    return ImStore.ImFileUpload(file, name, mime ?: "application/octet-stream", file.length())
}
