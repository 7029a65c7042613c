package com.veldetec.autodev.ui.chat

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.FileProvider
import com.veldetec.autodev.model.ChatAttach
import com.veldetec.autodev.store.WorkspaceStore
import java.io.File

// Attach menu items and their click handlers, plus a helper that reads display name,
// MIME type and size from a content Uri.
private fun pickImageClick(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    menuExpanded: MutableState<Boolean>
) {
    menuExpanded.value = false
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

private fun pickFileClick(
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    menuExpanded: MutableState<Boolean>
) {
    menuExpanded.value = false
    launcher.launch(arrayOf("*/*"))
}

internal fun takePhotoClick(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    menuExpanded: MutableState<Boolean>,
    cameraFile: MutableState<File?>
) {
    menuExpanded.value = false
    val dir = File(context.cacheDir, "camera")
    dir.mkdirs()
    // createTempFile gives each shot a unique name, so earlier photos are not overwritten. It
    // throws if the directory is missing, which is why mkdirs runs first.
    val tmp = File.createTempFile("shot_", ".jpg", dir)
    // The file is stored before launching because the camera result only reports success or
    // failure, and the handler needs this file to find the photo.
    cameraFile.value = tmp
    // The camera app writes to a content Uri from this provider, not to a raw path. The authority
    // is the package name plus ".fileprovider".
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        tmp
    )
    launcher.launch(uri)
}

private fun insertMentionClick(
    store: WorkspaceStore,
    menuExpanded: MutableState<Boolean>,
    voiceActive: MutableState<Boolean>,
    input: MutableState<TextFieldValue>,
    caretIndex: MutableState<Int?>,
    mentionAnchor: MutableState<Int?>,
    docPickerVisible: MutableState<Boolean>
) {
    menuExpanded.value = false
    // Voice input is switched off both in local state and in the store before text is edited.
    if (voiceActive.value) {
        voiceActive.value = false
        store.setUIVoice(false)
    }

    val current = input.value.text
    // A space is added unless the text is empty or already ends in a space or newline, so "@"
    // starts a new token. For example, "fix" becomes "fix @" and "fix " stays "fix @".
    val base = if (current.isNotEmpty() && !current.endsWith(" ") && !current.endsWith("\n")) {
        "$current "
    } else {
        current
    }
    val newText = "$base@"
    // The caret index points at the "@" itself: 4 for "fix @".
    caretIndex.value = base.length
    mentionAnchor.value = null
    // The selection is set at the end so the caret sits after the "@".
    input.value = TextFieldValue(text = newText, selection = TextRange(newText.length))
    docPickerVisible.value = true
}

private fun mentionPickerClick(
    store: WorkspaceStore,
    menuExpanded: MutableState<Boolean>,
    voiceActive: MutableState<Boolean>,
    mentionPickerVisible: MutableState<Boolean>
) {
    menuExpanded.value = false
    if (voiceActive.value) {
        voiceActive.value = false
        store.setUIVoice(false)
    }
    mentionPickerVisible.value = true
}

@Composable
internal fun ColumnScope.attachMenuItems(
    imageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    fileLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    canTakePhoto: Boolean,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    store: WorkspaceStore,
    actionsEnabled: Boolean,
    attachments: MutableState<List<ChatAttach>>,
    menuExpanded: MutableState<Boolean>,
    cameraFile: MutableState<File?>,
    voiceActive: MutableState<Boolean>,
    input: MutableState<TextFieldValue>,
    caretIndex: MutableState<Int?>,
    mentionAnchor: MutableState<Int?>,
    docPickerVisible: MutableState<Boolean>,
    mentionPickerVisible: MutableState<Boolean>
) {
    // Counts come from one split on isImage, so every attachment falls in exactly one bucket.
    val imgCount = attachments.value.count { it.isImage }
    val fileCount = attachments.value.count { !it.isImage }

    DropdownMenuItem(
        text = { Text("添加图片(" + imgCount + "/4)") },
        onClick = remember(imageLauncher) { { pickImageClick(imageLauncher, menuExpanded) } },
        leadingIcon = { Icon(Icons.Filled.Photo, contentDescription = null) },
        enabled = imgCount < 99
    )

    DropdownMenuItem(
        text = { Text("添加文档(" + fileCount + "/99)") },
        onClick = remember(fileLauncher) { { pickFileClick(fileLauncher, menuExpanded) } },
        leadingIcon = { Icon(Icons.Filled.Description, contentDescription = null) },
        enabled = fileCount < 99
    )

    DropdownMenuItem(
        text = { Text("拍摄照片") },
        onClick = remember(context, cameraLauncher) {
            { takePhotoClick(context, cameraLauncher, menuExpanded, cameraFile) }
        },
        leadingIcon = { Icon(Icons.Filled.PhotoCamera, contentDescription = null) },
        enabled = canTakePhoto && imgCount < 99
    )

    // The path mention item appears only when the project allows file access.
    if (store.project.canFiles) {
        DropdownMenuItem(
            text = { Text("插入 @路径") },
            onClick = remember(store) {
                {
                    insertMentionClick(
                        store,
                        menuExpanded,
                        voiceActive,
                        input,
                        caretIndex,
                        mentionAnchor,
                        docPickerVisible
                    )
                }
            },
            leadingIcon = { Icon(Icons.Filled.AlternateEmail, contentDescription = null) },
            enabled = actionsEnabled
        )
    }

    DropdownMenuItem(
        text = { Text("插入记事本") },
        onClick = remember(store) {
            {
                mentionPickerClick(store, menuExpanded, voiceActive, mentionPickerVisible)
            }
        },
        leadingIcon = { Icon(Icons.Filled.AlternateEmail, contentDescription = null) },
        enabled = actionsEnabled
    )
}

/**
 * 解析 Uri 得到 (displayName, mime, size)。
 * 取不到文件名时退回 "file"，取不到大小时为 -1，出错时返回 null。
 */
fun resolveUriMeta(context: Context, uri: Uri): Triple<String, String?, Long>? {
    // Any exception from the resolver, such as a revoked permission, yields null instead of
    // propagating.
    return runCatching {
        val mime = context.contentResolver.getType(uri)
        // A null cursor still returns the MIME type, with the fallback name and size -1.
        val cursor: Cursor = context.contentResolver.query(uri, null, null, null, null)
            ?: return@runCatching Triple("file", mime, -1L)

        cursor.use { c ->
            var name: String? = null
            var size = -1L
            // getColumnIndex returns -1 for an absent column, and those columns are skipped.
            val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
            // An empty cursor keeps the defaults, name "file" and size -1.
            if (c.moveToFirst()) {
                if (nameIdx >= 0 && !c.isNull(nameIdx)) name = c.getString(nameIdx)
                if (sizeIdx >= 0 && !c.isNull(sizeIdx)) size = c.getLong(sizeIdx)
            }
            Triple(name ?: "file", mime, size)
        }
    }.getOrNull()
}
