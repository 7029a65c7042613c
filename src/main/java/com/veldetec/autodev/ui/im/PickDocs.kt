/*
 * Sends up to four picked documents to a peer, reflecting busy, progress and file names in Compose
 * state.
 */
package com.veldetec.autodev.ui.im

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.veldetec.autodev.app.AppEnvironment

internal suspend fun pickDocs(uris: List<Uri>, context: Context, env: AppEnvironment, peerId: String, fileBusy: MutableState<Boolean>, fileProgress: MutableState<Float?>, pendingFileNames: MutableState<List<String>>) {
    // Clears leftovers from any earlier send before resolving.
    fileBusy.value = true; fileProgress.value = null; pendingFileNames.value = emptyList()
    // URIs beyond the fourth are dropped, with a toast warning.
    if (uris.size > 4) Toast.makeText(context, "一次最多发送 4 个文件", Toast.LENGTH_SHORT).show()
    val uploads = uris.take(4).mapNotNull { resolveDocUri(context, it) }
    // If nothing resolves, it clears the busy flag and stops without sending.
    if (uploads.isEmpty()) { fileBusy.value = false; return }
    pendingFileNames.value = uploads.map { it.name }
    val error = env.im.sendUploadFiles(peerId, uploads) { fileProgress.value = it }
    // State is cleared whether or not the send reported an error.
    fileBusy.value = false; pendingFileNames.value = emptyList(); fileProgress.value = null
    if (error != null) Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
}
