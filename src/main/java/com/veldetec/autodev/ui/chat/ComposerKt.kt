package com.veldetec.autodev.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.veldetec.autodev.model.ChatAttach
import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.model.OssLimits
import com.veldetec.autodev.store.WorkspaceStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 光标前正在键入的 @token(位于行首或空白之后)。
private val MENTION_TOKEN_RE = Regex("(?:^|\\s)@([\\w./-]*)$")

private fun MutableState<Boolean>.readBusy(): Boolean = value

private fun MutableState<Boolean>.writeBusy(value: Boolean) {
    this.value = value
}

private fun MutableState<TextFieldValue>.readTextValue(): TextFieldValue = value

private fun MutableState<List<ChatAttach>>.readAttachments(): List<ChatAttach> = value

private fun MutableState<Notebook?>.readNotebook(): Notebook? = value

private fun MutableState<Boolean>.readPickerOpen(): Boolean = value

private fun MutableState<Boolean>.writePickerOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readMenuOpen(): Boolean = value

private fun MutableState<Boolean>.writeMenuOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readSheetOpen(): Boolean = value

private fun MutableState<Boolean>.writeSheetOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readMentionPending(): Boolean = value

private fun MutableState<Boolean>.writeMentionPending(value: Boolean) {
    this.value = value
}

private fun MutableState<Int?>.readMentionStart(): Int? = value

private fun MutableState<Int?>.readMentionPrev(): Int? = value

private fun MutableState<Int?>.writeMentionStart(value: Int?) {
    this.value = value
}

private fun MutableState<Int?>.writeMentionPrev(value: Int?) {
    this.value = value
}

private fun MutableState<TextFieldValue>.writeTextValue(value: TextFieldValue) {
    this.value = value
}

private fun MutableState<List<ChatAttach>>.writeAttachments(value: List<ChatAttach>) {
    this.value = value
}

private fun MutableState<Map<String, Float>>.writeProgress(value: Map<String, Float>) {
    this.value = value
}

internal fun detectMention(
    store: WorkspaceStore,
    mentionStart: MutableState<Int?>,
    mentionPrev: MutableState<Int?>,
    mentionPending: MutableState<Boolean>,
    value: TextFieldValue,
) {
    // Mentions are cleared and never offered when the project cannot use files.
    if (!store.project.canFiles) {
        mentionStart.writeMentionStart(null)
        mentionPrev.writeMentionPrev(null)
        return
    }

    // The selection end is clamped so the substring never goes past the text.
    val cursor = value.selection.end.coerceIn(0, value.text.length)
    val mentionMatch = MENTION_TOKEN_RE.find(value.text.substring(0, cursor))
    if (mentionMatch == null) {
        mentionStart.writeMentionStart(null)
        mentionPrev.writeMentionPrev(null)
        return
    }

    // group 1 不含 @；token 起点 = cursor - (group 长度 + 1)，指向 @。
    val atStart = cursor - (mentionMatch.groupValues[1].length + 1)
    // For example, in "hi @src" with the caret at 7, group "src" gives atStart 3.
    mentionStart.writeMentionStart(atStart)
    // Pending is raised only when the token starts at a new position, so typing more characters
    // into the same token does not raise it again.
    if (mentionPrev.readMentionPrev() != atStart) {
        mentionPending.writeMentionPending(true)
    }
}

internal fun insertMention(
    mentionStart: MutableState<Int?>,
    textState: MutableState<TextFieldValue>,
    mentionPrev: MutableState<Int?>,
    relPath: String,
) {
    val atPos = mentionStart.readMentionStart() ?: return
    val current = textState.readTextValue()
    // The text may have changed since detection, so a stale index or a missing '@' drops the
    // mention instead of replacing the wrong range.
    if (atPos >= current.text.length || current.text[atPos] != '@') {
        mentionStart.writeMentionStart(null)
        return
    }

    var end = atPos + 1
    // The whole token up to the next whitespace is replaced, including characters after the caret.
    while (end < current.text.length && !current.text[end].isWhitespace()) {
        end += 1
    }
    val inserted = "@$relPath "
    val replaced = current.text.replaceRange(atPos, end, inserted)
    // The caret lands after the inserted text: 1 for '@', plus the path, plus 1 for the trailing
    // space. For example, atPos 4 and "a/b.kt" (6 chars) put it at 12.
    textState.writeTextValue(TextFieldValue(replaced, TextRange(atPos + relPath.length + 2)))
    mentionStart.writeMentionStart(null)
    mentionPrev.writeMentionPrev(null)
}

private fun MutableState<Map<String, Float>>.readProgress(): Map<String, Float> = value

internal fun updateAttach(
    state: MutableState<List<ChatAttach>>,
    id: String,
    updater: (ChatAttach) -> ChatAttach,
) {
    state.writeAttachments(
        state.readAttachments().map { item -> if (item.id == id) updater(item) else item },
    )
}

internal fun startUpload(
    store: WorkspaceStore,
    attachmentsState: MutableState<List<ChatAttach>>,
    progressState: MutableState<Map<String, Float>>,
    attach: ChatAttach,
) {
    // Clearing failed lets the same attachment be retried.
    updateAttach(attachmentsState, attach.id) { it.copy(uploading = true, failed = false) }
    progressState.writeProgress(progressState.readProgress() + (attach.id to 0f))

    store.launchDetached {
        // 进度按 attach id 记录,并发上传互不干扰。
        val result = runCatching {
            // Any failure becomes a null result, which sets failed and leaves ossKey null.
            store.uploadChatAttach(attach) { progress ->
                progressState.writeProgress(progressState.readProgress() + (attach.id to progress))
            }
        }.getOrNull()

        // The progress entry is removed whether the upload succeeded or failed.
        progressState.writeProgress(progressState.readProgress() - attach.id)
        updateAttach(attachmentsState, attach.id) {
            it.copy(
                ossKey = result,
                uploading = false,
                failed = result == null,
            )
        }
    }
}

internal suspend fun resolveUri(
    context: Context,
    store: WorkspaceStore,
    uri: Uri,
    isImage: Boolean,
): ChatAttach? = withContext(Dispatchers.IO) {
    val meta = resolveUriMeta(context, uri)
    val name = meta?.first ?: "file"
    val mime = meta?.second
    val metaSize = meta?.third ?: -1L
    // 超过 100 MB 跳过,不写入磁盘。
    if (metaSize > 104_857_600L) {
        store.report("「$name」超过 100MB,已跳过")
        return@withContext null
    }

    val ext = name.substringAfterLast('.', "").lowercase()
    val cache = File(context.cacheDir, "attachments").apply { mkdirs() }
    val temp = File.createTempFile("attach_", if (ext.isEmpty()) "" else ".$ext", cache)
    // 先把内容完整复制到 cacheDir 下的临时文件。
    context.contentResolver.openInputStream(uri)?.use { input ->
        temp.outputStream().use { output -> input.copyTo(output) }
    } ?: run {
        temp.delete()
        return@withContext null
    }

    if (isImage) {
        // jpeg/png 原样保留,其他格式解码后转为 jpeg。
        val passthroughMime = mime == "image/jpeg" || mime == "image/png"
        if (!passthroughMime) {
            val jpeg = normalizeImageToJpeg(temp)
            if (jpeg == null) {
                temp.delete()
                store.report("不支持的图片格式,已跳过")
                return@withContext null
            }
            // The converted JPEG is a separate file, so the original copy is deleted.
            temp.delete()
            val mimeJpeg = "image/jpeg"
            val previewJpeg = imagePreviewDataUrl(jpeg)
            return@withContext ChatAttach(
                kind = "image",
                name = "image.jpg",
                mime = mimeJpeg,
                size = jpeg.length(),
                file = jpeg,
                preview = previewJpeg,
                uploading = true,
            )
        }

        // Only jpeg or png reach here, so else means jpeg.
        val passthroughMimeResolved = when (mime) {
            "image/png" -> "image/png"
            else -> "image/jpeg"
        }
        val passthroughName = name.ifEmpty { "image.jpg" }
        // An unknown metadata size falls back to the copied file's length.
        val passthroughSize = if (metaSize >= 0) metaSize else temp.length()
        val previewPassthrough = imagePreviewDataUrl(temp)
        return@withContext ChatAttach(
            kind = "image",
            name = passthroughName,
            mime = passthroughMimeResolved,
            size = passthroughSize,
            file = temp,
            preview = previewPassthrough,
            uploading = true,
        )
    }

    val docMime = OssLimits.docMimeOf(name) ?: "application/octet-stream"
    ChatAttach(
        kind = "document",
        name = name,
        mime = docMime,
        size = temp.length(),
        file = temp,
        uploading = true,
    )
}
