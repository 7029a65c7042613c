/*
 * Helpers behind a chat composer: they track an @-token as the user types and splice a chosen path
 * into the text field, turn picked URIs or a captured photo into ChatAttach records backed by
 * cached files, upload each one with per-id progress, and gate message submission. All state lives
 * in MutableState holders passed in by the caller. Attachments flow resolveUri → appended to the
 * list → startUpload, which sets uploading and then, on completion, ossKey or failed. submit
 * refuses to send while any attachment is uploading or failed, clears the composer before sending,
 * and restores it if the store rejects the message.
 */
package com.veldetec.autodev.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.model.ChatAttach
import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.model.OssLimits
import com.veldetec.autodev.store.WorkspaceStore
import com.veldetec.autodev.ui.theme.Radii
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 光标前正在键入的 @token(位于行首或空白之后)。
private val MENTION_TOKEN_RE = Regex("(?:^|\\s)@([\\w./-]*)$")

/**
 * Stores the position of the '@' for the token ending at the cursor in mentionStart. It raises
 * mentionPending only when that position differs from mentionPrev, and never clears it here. Both
 * holders are reset when the project has no file access or no token matches.
 */
internal fun detectMention(
    store: WorkspaceStore,
    mentionStart: MutableState<Int?>,
    mentionPrev: MutableState<Int?>,
    mentionPending: MutableState<Boolean>,
    value: TextFieldValue,
) {
    if (!store.project.canFiles) {
        mentionStart.value = null
        mentionPrev.value = null
        return
    }

    // coerceIn keeps substring in range if the selection end exceeds the text length.
    val cursor = value.selection.end.coerceIn(0, value.text.length)
    // Only the text before the cursor is searched and the regex is anchored at its end, so the
    // token must end at the cursor. For example, "see @src/ma" with cursor 11 gives group "src/ma"
    // and atStart 11-7=4, the index of '@'.
    val mentionMatch = MENTION_TOKEN_RE.find(value.text.substring(0, cursor))
    if (mentionMatch == null) {
        mentionStart.value = null
        mentionPrev.value = null
        return
    }

    // group 1 不含 @；token 起点 = cursor - (group 长度 + 1)，指向 @。
    val atStart = cursor - (mentionMatch.groupValues[1].length + 1)
    mentionStart.value = atStart
    if (mentionPrev.value != atStart) {
        mentionPending.value = true
    }
}

internal fun insertMention(
    mentionStart: MutableState<Int?>,
    textState: MutableState<TextFieldValue>,
    mentionPrev: MutableState<Int?>,
    relPath: String,
) {
    val atPos = mentionStart.value ?: return
    val current = textState.value
    // The text may have changed since detection, so if the stored position is out of range or no
    // longer holds '@', the mention is dropped without editing the text.
    if (atPos >= current.text.length || current.text[atPos] != '@') {
        mentionStart.value = null
        return
    }

    var end = atPos + 1
    // The scan may run past the cursor: in "@src/ma|in more", all of "@src/main" is replaced, but
    // " more" is kept.
    while (end < current.text.length && !current.text[end].isWhitespace()) {
        end += 1
    }
    val inserted = "@$relPath "
    val replaced = current.text.replaceRange(atPos, end, inserted)
    textState.value = TextFieldValue(replaced, TextRange(atPos + relPath.length + 2))
    mentionStart.value = null
    mentionPrev.value = null
}

/**
 * Assigns a new list with updater applied to entries matching id. An unknown id leaves the entries
 * unchanged.
 */
internal fun updateAttach(
    state: MutableState<List<ChatAttach>>,
    id: String,
    updater: (ChatAttach) -> ChatAttach,
) {
    state.value = state.value.map { item -> if (item.id == id) updater(item) else item }
}

/**
 * Marks the attachment uploading and seeds its progress at 0 before the background upload starts.
 * The outcome is written back by id, so a retry can reuse the same record.
 */
internal fun startUpload(
    store: WorkspaceStore,
    attachmentsState: MutableState<List<ChatAttach>>,
    progressState: MutableState<Map<String, Float>>,
    attach: ChatAttach,
) {
    // Clearing failed lets the same attachment be retried.
    updateAttach(attachmentsState, attach.id) { it.copy(uploading = true, failed = false) }
    progressState.value = progressState.value + (attach.id to 0f)

    store.launchDetached {
        // 进度按 attach id 记录,并发上传互不干扰。
        val result = runCatching {
            // Any failure becomes a null result, which sets failed and leaves ossKey null.
            store.uploadChatAttach(attach) { progress ->
                progressState.value = progressState.value + (attach.id to progress)
            }
        }.getOrNull()

        // The progress entry is removed before the final state update, whatever the outcome.
        progressState.value = progressState.value - attach.id
        // The lookup is by id, so if the attachment was removed while uploading, this update
        // changes nothing.
        updateAttach(attachmentsState, attach.id) {
            it.copy(
                ossKey = result,
                uploading = false,
                failed = result == null,
            )
        }
    }
}

/**
 * Runs on the IO dispatcher. It copies the URI's content into a temp file under
 * cacheDir/attachments and returns an image or document attachment already marked uploading. It
 * returns null when it skips the input; exceptions propagate to the caller.
 */
internal suspend fun resolveUri(
    context: Context,
    store: WorkspaceStore,
    uri: Uri,
    isImage: Boolean,
): ChatAttach? = withContext(Dispatchers.IO) {
    val meta = resolveUriMeta(context, uri)
    val name = meta?.first ?: "file"
    val mime = meta?.second
    // Missing metadata yields size -1, which bypasses the 100 MiB (104,857,600 byte) check below.
    val metaSize = meta?.third ?: -1L
    // 超过 100 MB 跳过,不写入磁盘。
    if (metaSize > 104_857_600L) {
        store.report("「$name」超过 100MB,已跳过")
        return@withContext null
    }

    val ext = name.substringAfterLast('.', "").lowercase()
    val cache = File(context.cacheDir, "attachments").apply { mkdirs() }
    // The temp file keeps the lowercased extension, e.g. "Report.PDF" gets ".pdf"; a name without
    // a dot gets no suffix.
    val temp = File.createTempFile("attach_", if (ext.isEmpty()) "" else ".$ext", cache)
    // 先把内容完整复制到 cacheDir 下的临时文件。
    context.contentResolver.openInputStream(uri)?.use { input ->
        temp.outputStream().use { output -> input.copyTo(output) }
    } ?: run {
        // With no input stream, the empty temp file is removed and nothing is attached.
        temp.delete()
        return@withContext null
    }

    if (isImage) {
        // jpeg/png 原样保留,其他格式解码后转为 jpeg。
        val passthroughMime = mime == "image/jpeg" || mime == "image/png"
        if (!passthroughMime) {
            // Converts to a new JPEG in the same directory. The copied original is deleted whether
            // or not the conversion succeeds, and the name becomes "image.jpg".
            val jpeg = normalizeImageToJpeg(temp)
            if (jpeg == null) {
                temp.delete()
                store.report("不支持的图片格式,已跳过")
                return@withContext null
            }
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

        // Only jpeg or png reach this point, so the else branch means image/jpeg.
        val passthroughMimeResolved = when (mime) {
            "image/png" -> "image/png"
            else -> "image/jpeg"
        }
        val passthroughName = name.ifEmpty { "image.jpg" }
        // The size prefers the provider's metadata and falls back to the copied file's length.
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

    // The document MIME type is derived from the file name, defaulting to
    // application/octet-stream.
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

// Chat composer helpers: attachment intake, upload retry, captured photo handling and message submission.
internal fun attachUris(
    store: WorkspaceStore, images: MutableState<List<ChatAttach>>,
    scope: CoroutineScope, context: Context,
    perUpload: MutableState<Map<String, Float>>,
    uris: List<Uri>, asImage: Boolean,
) {
    // The limit of 99 counts only attachments of the same kind. For example, with 95 images
    // present and 10 URIs picked, the budget is 4, 6 are reported as ignored, and the first 4 are
    // resolved.
    val sameKindCount = images.value.count { it.isImage == asImage }
    val budget = 99 - sameKindCount
    if (budget <= 0) {
        store.report(if (asImage) "图片最多 99 张" else "文件最多 99 个")
        return
    }
    if (uris.size > budget) {
        store.report((if (asImage) "图片最多 99 张" else "文件最多 99 个") + ",已忽略多余 ${uris.size - budget} 个")
    }
    for (uri in uris.take(budget)) {
        // Each URI resolves in its own coroutine, so attachments are appended in completion order,
        // not pick order.
        scope.launch {
            // A failed or skipped resolution is dropped silently here; resolveUri reports its own
            // skips.
            val attach = runCatching { resolveUri(context, store, uri, asImage) }.getOrNull() ?: return@launch
            images.value = images.value + attach
            startUpload(store, images, perUpload, attach)
        }
    }
}

/// 重试失败的上传。
private fun retryUpload(store: WorkspaceStore, images: MutableState<List<ChatAttach>>, perUpload: MutableState<Map<String, Float>>, attach: ChatAttach) {
    // A retry reuses the cached file. If that file is gone, the attachment is reported and removed
    // from the list instead.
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
    // pendingPhoto is cleared first, so each captured file is consumed at most once.
    val file = pendingPhoto.value
    pendingPhoto.value = null
    if (!success || file == null || !file.exists()) {
        file?.delete()
        return
    }
    if (file.length() > 100L * 1024 * 1024) {
        store.report("照片超过 100MB,已跳过")
        file.delete()
        return
    }
    // At 99 images the photo is deleted without a report.
    if (images.value.count { it.isImage } >= 99) {
        file.delete()
        return
    }
    // A failed preview leaves preview null, but the photo is still attached.
    val dataUrl = runCatching { imagePreviewDataUrl(file) }.getOrNull()
    val attach = ChatAttach(kind = "image", name = "photo.jpg", mime = "image/jpeg", size = file.length(), file = file, preview = dataUrl, uploading = true)
    images.value = images.value + attach
    startUpload(store, images, perUpload, attach)
}

/**
 * Returns true when the input was consumed, either sent or handled locally as a command. It
 * returns false when nothing was sent and the composer is left as it was.
 */
internal fun submit(store: WorkspaceStore, pendingInteraction: Boolean, scope: CoroutineScope, images: MutableState<List<ChatAttach>>, rewindRequested: MutableState<Boolean>, text: MutableState<TextFieldValue>, notebook: MutableState<Notebook?>, outgoing: String): Boolean {
    val commandText = outgoing.trim()
    val pending = images.value
    // "/rewind" and "/model" are handled before the attachment checks. They clear only the text
    // and leave pending attachments in place.
    if (commandText == "/rewind") {
        rewindRequested.value = true
        text.value = TextFieldValue(""); return true
    }
    if (commandText == "/model" || commandText.startsWith("/model ")) {
        store.report("切换大模型请联系组织管理员")
        text.value = TextFieldValue(""); return true
    }
    if (commandText.isEmpty() && pending.isEmpty()) return false
    if (pending.any { it.uploading }) { store.report("附件还在上传中,请稍候再发送"); return false }
    if (pending.any { it.failed }) { store.report("有附件上传失败,点缩略图重试或删除后重试"); return false }
    if (pendingInteraction) { store.report("有等待作答的交互卡片,请先在卡片上操作后再发送"); return false }
    if (commandText.startsWith("/") && pending.isNotEmpty()) { store.report("斜杠命令不支持携带附件"); return false }
    val atts = pending.ifEmpty { null }
    val nb = notebook.value
    // A notebook id is sent only for plain messages; slash commands and the literal "commit" omit
    // it. The notebook selection is cleared either way.
    val nbId = nb?.let { if (commandText.startsWith("/") || commandText == "commit") null else it.id }
    // The composer is cleared before sending, so typing during the send starts fresh.
    images.value = emptyList()
    text.value = TextFieldValue("")
    notebook.value = null
    scope.launch {
        val accepted = store.send(commandText, atts, nbId)
        // 发送被拒时把附件放回(跳过已存在的),并恢复输入框和笔记本
        if (!accepted && atts != null) {
            // Attachments added while the send was in flight are kept; only the sent ones missing
            // by id are appended back.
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

/**
 * Flips the local flag, then passes the new value to the store.
 */
internal fun toggleUiVoice(store: WorkspaceStore, uiVoiceEnabled: MutableState<Boolean>) {
    uiVoiceEnabled.value = !uiVoiceEnabled.value
    store.setUIVoice(uiVoiceEnabled.value)
}

internal fun stopRunAction(scope: CoroutineScope, store: WorkspaceStore) {
    // Fire-and-forget: the caller does not wait for the run to stop.
    scope.launch {
        store.stopComposerRun()
    }
}

/**
 * 把相册里任意格式图片规范化为 JPEG，写进源文件所在目录下的新临时文件。
 * 走 BitmapFactory 解码：系统会按文件魔数自动识别格式（不依赖扩展名）；
 * 解不开或出错返回 null。
 */
internal fun normalizeImageToJpeg(src: File): File? = runCatching {
    // decodeFile yields null for undecodable data, which makes the result null.
    val bmp = BitmapFactory.decodeFile(src.absolutePath) ?: return@runCatching null
    // Falls back to the absolute path's parent when src has a relative path with no parent.
    val dst = File.createTempFile("attach_", ".jpg", src.parentFile ?: src.absoluteFile.parentFile)
    FileOutputStream(dst).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    dst
}.getOrNull()

/**
 * 把附件图片解码成 data:image/jpeg;base64,... 形式。
 * 先按采样解码，再按 EXIF 方向旋转，长边缩到 maxEdge（默认 512 px），JPEG 80%。
 * 解不开或出错返回 null。
 */
internal fun imagePreviewDataUrl(file: File, maxEdge: Int = 512): String? = runCatching {
    // The bounds-only pass reads the dimensions without allocating pixels; outWidth stays
    // non-positive when the file can't be read.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, opts)
    if (opts.outWidth <= 0) return@runCatching null

    var sample = 1
    // The sample size doubles while both halved sides stay at least maxEdge. For 4000×3000 with
    // maxEdge 512, sample 4 decodes about 1000×750, because 8 would give 500×375.
    while (opts.outWidth / (sample * 2) >= maxEdge && opts.outHeight / (sample * 2) >= maxEdge) {
        sample *= 2
    }
    val sampled = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return@runCatching null
    // If the EXIF read fails, the sampled bitmap is used unrotated. Flip orientations also map to
    // 0 degrees.
    val oriented = runCatching {
        val rotationDegrees = when (
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (rotationDegrees == 0f) {
            sampled
        } else {
            val matrix = Matrix().apply { postRotate(rotationDegrees) }
            Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true)
        }
    }.getOrDefault(sampled)
    // Continuing the example, 1000/512 gives a ratio of about 1.953, so the bitmap scales to
    // 512×384. A ratio of 1 or less keeps the bitmap as is.
    val ratio = maxOf(oriented.width, oriented.height).toFloat() / maxEdge
    val finalBmp = if (ratio > 1f) {
        Bitmap.createScaledBitmap(
            oriented,
            (oriented.width / ratio).toInt().coerceAtLeast(1),
            (oriented.height / ratio).toInt().coerceAtLeast(1),
            true,
        )
    } else oriented
    val out = java.io.ByteArrayOutputStream()
    // JPEG at quality 80; NO_WRAP keeps the base64 on one line for the data URL.
    finalBmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()

/**
 * The clip comes before the background, so the fill follows the capsule shape. The minimum height
 * is 36dp.
 */
internal fun Modifier.androidVoiceEntryShape(bg: Color): Modifier =
    this.heightIn(min = 36.dp)
        .clip(RoundedCornerShape(Radii.capsule))
        .background(bg)

/**
 * Same capsule fill as the voice entry, with height bounded between 36dp and 104dp.
 */
internal fun Modifier.androidFieldShape(bg: Color): Modifier =
    this.heightIn(min = 36.dp, max = 104.dp)
        .clip(RoundedCornerShape(Radii.capsule))
        .background(bg)
