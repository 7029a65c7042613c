/*
 * Reads a captured photo file, deletes it, then passes the bytes to sendImageData on the main
 * dispatcher.
 */
package com.veldetec.autodev.ui.im

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 由拍照获得的图片：读取字节后删除临时文件，读取成功则在主线程发送。 */
internal suspend fun sendTakenPicture(
    file: File,
    context: Context,
    scope: CoroutineScope,
    imageBusy: MutableState<Boolean>,
    imageProgress: MutableState<Float?>,
    pendingThumbs: MutableState<List<Bitmap>>,
    env: AppEnvironment,
    peerId: String,
) {
    // A read error becomes null rather than throwing, so the delete below still runs.
    val data = runCatching { file.readBytes() }.getOrNull()
    file.delete()
    if (data != null)
        // When the read failed nothing is sent, and the file is already gone either way.
        withContext(Dispatchers.Main) {
            sendImageData(context, scope, imageBusy, imageProgress, pendingThumbs, env, peerId, listOf(data to "photo.jpg"))
        }
}
