package com.veldetec.autodev.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.veldetec.autodev.model.ChatAttach
import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.store.WorkspaceStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Chat composer helpers: attachment intake, upload retry, captured photo handling and message submission.
// Declared elsewhere:
//   private fun updateAttach(state: MutableState<List<ChatAttach>>, s: String, function: (ChatAttach) -> ChatAttach)
//   private fun startUpload(store: WorkspaceStore, state: MutableState<List<ChatAttach>>, state1: MutableState<Map<String, Float>>, attach: ChatAttach)
//   private suspend fun resolveUri(context: Context, store: WorkspaceStore, uri: Uri, z: Boolean): ChatAttach
//   fun imagePreviewDataUrl(file: File, i: Int = …): String
internal fun attachUris(
    store: WorkspaceStore, images: MutableState<List<ChatAttach>>,
    scope: CoroutineScope, context: Context,
    perUpload: MutableState<Map<String, Float>>,
    uris: List<Uri>, asImage: Boolean,
) {
    val imageCount = images.value.count { it.isImage == asImage }
    // Limits are counted per kind, images and files separately, each capped at 99. With 97 images
    // and 5 picked, 2 are taken and 3 are reported as ignored.
    val budget = 99 - imageCount
    if (budget <= 0) {
        store.report(if (asImage) "图片最多 99 张" else "文件最多 99 个")
        return
    }
    if (uris.size > budget) {
        store.report((if (asImage) "图片最多 99 张" else "文件最多 99 个") + ",已忽略多余 ${uris.size - budget} 个")
    }
    for (uri in uris.take(budget)) {
        scope.launch {
            // Each URI resolves in its own coroutine, so a failed resolve drops only that URI.
            // Attachments are appended in completion order, not selection order.
            val attach = runCatching { resolveUri(context, store, uri, asImage) }.getOrNull() ?: return@launch
            images.value = images.value + attach
            startUpload(store, images, perUpload, attach)
        }
    }
}

/// 重试失败的上传。
private fun retryUpload(store: WorkspaceStore, images: MutableState<List<ChatAttach>>, perUpload: MutableState<Map<String, Float>>, attach: ChatAttach) {
    // When the staged file is gone, the attachment is removed from the list instead of retried.
    if (attach.file != null && attach.file.exists()) {
        startUpload(store, images, perUpload, attach)
    } else {
        store.report("附件暂存已失效,请重新选择")
        updateAttach(images, attach.id) { it.copy(uploading = false, failed = false) }
        images.value = images.value.filter { it.id != attach.id }
    }
}

/// 拍照回调:成功时把 pendingPhoto 中的文件转为 ChatAttach 并开始上传,否则删除该文件。
internal fun onPhotoCaptured(store: WorkspaceStore, pendingPhoto: MutableState<File?>, images: MutableState<List<ChatAttach>>, perUpload: MutableState<Map<String, Float>>, success: Boolean) {
    val file = pendingPhoto.value
    // Cleared before any early return so the same captured file is never handled twice.
    pendingPhoto.value = null
    if (!success || file == null || !file.exists()) {
        file?.delete()
        return
    }
    // 100L * 1024 * 1024 is 104,857,600 bytes.
    if (file.length() > 100L * 1024 * 1024) {
        store.report("照片超过 100MB,已跳过")
        file.delete()
        return
    }
    // At the image cap the photo is dropped without a report.
    if (images.value.count { it.isImage } >= 99) {
        file.delete()
        return
    }
    // A preview failure leaves the thumbnail null, but the photo is still uploaded.
    val dataUrl = runCatching { imagePreviewDataUrl(file) }.getOrNull()
    val attach = ChatAttach(kind = "image", name = "photo.jpg", mime = "image/jpeg", size = file.length(), file = file, preview = dataUrl, uploading = true)
    images.value = images.value + attach
    startUpload(store, images, perUpload, attach)
}

internal fun submit(store: WorkspaceStore, pendingInteraction: Boolean, scope: CoroutineScope, images: MutableState<List<ChatAttach>>, rewindRequested: MutableState<Boolean>, text: MutableState<TextFieldValue>, notebook: MutableState<Notebook?>, outgoing: String): Boolean {
    val commandText = outgoing.trim()
    val pending = images.value
    if (commandText == "/rewind") {
        rewindRequested.value = true
        text.value = TextFieldValue(""); return true
    }
    if (commandText == "/model" || commandText.startsWith("/model ")) {
        store.report("切换大模型请联系组织管理员")
        text.value = TextFieldValue(""); return true
    }
    // Text may be empty when attachments are present.
    if (commandText.isEmpty() && pending.isEmpty()) return false
    if (pending.any { it.uploading }) { store.report("附件还在上传中,请稍候再发送"); return false }
    if (pending.any { it.failed }) { store.report("有附件上传失败,点缩略图重试或删除后重试"); return false }
    if (pendingInteraction) { store.report("有等待作答的交互卡片,请先在卡片上操作后再发送"); return false }
    if (commandText.startsWith("/") && pending.isNotEmpty()) { store.report("斜杠命令不支持携带附件"); return false }
    val atts = pending.ifEmpty { null }
    val nb = notebook.value
    // Slash commands and "commit" are sent without the notebook id.
    val nbId = nb?.let { if (commandText.startsWith("/") || commandText == "commit") null else it.id }
    // Inputs are cleared before sending and are restored only if the send is rejected.
    images.value = emptyList()
    text.value = TextFieldValue("")
    notebook.value = null
    scope.launch {
        val accepted = store.send(commandText, atts, nbId)
        // 发送被拒时把附件放回(跳过已存在的),并恢复输入框和笔记本
        if (!accepted && atts != null) {
            // Restored attachments go after any added while the send was pending.
            images.value = images.value + atts.filter { a -> images.value.none { it.id == a.id } }
        }
        if (!accepted) {
            text.value = TextFieldValue(commandText)
            notebook.value = nb
        }
    }
    return true
}

internal fun onRetry(attach: ChatAttach, store: WorkspaceStore, images: MutableState<List<ChatAttach>>, perUpload: MutableState<Map<String, Float>>) {
    retryUpload(store, images, perUpload, attach)
}

internal fun toggleUiVoice(store: WorkspaceStore, uiVoiceEnabled: MutableState<Boolean>) {
    uiVoiceEnabled.value = !uiVoiceEnabled.value
    store.setUIVoice(uiVoiceEnabled.value)
}

internal fun startRunAction(scope: CoroutineScope, store: WorkspaceStore) {
    scope.launch {
        store.stopComposerRun()
    }
}
