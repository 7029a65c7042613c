/*
 * ComposerView draws the chat input area from top to bottom: an upload banner, the list of pending
 * attachments, a chip for the chosen notebook, and the input row. Below them it can show bottom
 * sheets for rewind, notebook and mention picking. The attachment list and the notebook live in
 * MutableState owned by the caller, while text, voice mode, menu and mention state are remembered
 * here and shared with the menu click helpers that change them. Picker and camera results go to
 * attachUris and onPhotoCaptured. Session status flows from WorkspaceStore decide the placeholder
 * text and whether the attach menu or a stop button is shown. resolveUriMeta reads a content Uri's
 * display name, MIME type and size, with fallbacks.
 */
package com.veldetec.autodev.ui.chat

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.text.format.Formatter
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.veldetec.autodev.model.ChatAttach
import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.store.WorkspaceStore
import com.veldetec.autodev.store.notebookInjectionText
import com.veldetec.autodev.ui.notebooks.NotebookPickerSheet
import com.veldetec.autodev.ui.theme.monoFont
import java.io.File
import kotlin.math.min

private const val COMMIT_PROMPT = "commit"

/**
 * Caps the document count. The attach menu disables its document item once fileCount reaches this
 * value, but the check uses the count before the pick.
 */
private const val MAX_SEND_FILES = 99

/**
 * Caps the image count. It is passed to PickMultipleVisualMedia as the most items one pick may
 * return, and it also gates the image and camera menu items.
 */
private const val MAX_SEND_IMAGES = 99

/** Matches an "@path" token at the end of the text before the caret. */
private val MENTION_TOKEN_RE = Regex("(?:^|\\s)@([\\w./-]*)\$")

/**
 * Shared translucent background for the voice toggle, the voice target and the text field. It is
 * composable because it reads MaterialTheme.
 */
@Composable
private fun chromeBg(): Color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)

/**
 * images and notebook are owned by the caller, so what is attached survives outside this function.
 * This function still clears notebook itself when the session changes or the text becomes empty.
 */
@Composable
fun ComposerView(
    store: WorkspaceStore,
    onStartDictation: () -> Unit,
    images: MutableState<List<ChatAttach>>,
    notebook: MutableState<Notebook?>,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val streamVersion by store.streamVersion.collectAsState()
    val draftRequest by store.draftRequest.collectAsState()
    val activeSessionId by store.activeSessionId.collectAsState()
    val sessions by store.sessions.collectAsState()
    // If the active session is missing from the list, meta is null and both running and queued
    // come out false.
    val meta = sessions.find { it.id == activeSessionId }
    val running = meta?.isRunning == true
    val queued = meta?.status == "queued"
    // Keyed on streamVersion, so store.awaitingAnswer is read again only when that counter
    // changes, not on every recomposition.
    val awaiting = remember(streamVersion) { store.awaitingAnswer }
    // When this is false the field is read-only, and the voice toggle, voice target and menu items
    // are disabled.
    val enabled = store.serverOnline && activeSessionId != null
    // Seeded once from store.uiVoice. Every later change in this file also calls store.setUIVoice,
    // so the two stay paired.
    val voiceMode = remember { mutableStateOf(store.uiVoice) }
    val text = remember { mutableStateOf(TextFieldValue("")) }
    val rewindSheet = remember { mutableStateOf(false) }
    val menuExpanded = remember { mutableStateOf(false) }
    val notebookPickerOpen = remember { mutableStateOf(false) }

    // Switching to another session drops the selected notebook.
    LaunchedEffect(activeSessionId) { notebook.value = null }

    // The notebook text is injected into the field, so emptying the field also removes the chip.
    // This also fires on the first composition, while the field starts empty.
    LaunchedEffect(text.value.text) { if (text.value.text.isEmpty()) notebook.value = null }

    // mentionStart is the index of the '@' that starts the current token. mentionPrev is set to
    // that index when the sheet is dismissed without a choice, and reset to null by the menu's
    // insert action. Both are handed to detectMention and insertMention.
    val mentionOpen = remember { mutableStateOf(false) }
    val mentionStart = remember { mutableStateOf<Int?>(null) }
    val mentionPrev = remember { mutableStateOf<Int?>(null) }

    // Applies a one-shot draft: it forces keyboard mode, loads the draft and clears the request so
    // the draft is not applied again. TextFieldValue(draft) leaves the caret at index 0.
    LaunchedEffect(draftRequest) {
        val draft = draftRequest
        if (draft != null) {
            voiceMode.value = false
            store.setUIVoice(false)
            text.value = TextFieldValue(draft)
            store.clearDraftRequest()
        }
    }

    // Upload fraction per attachment id. The banner reads it only for the first attachment still
    // uploading.
    val uploadProgress = remember { mutableStateOf<Map<String, Float>>(emptyMap()) }

    // An empty result, such as a cancelled picker, is ignored. The final true marks the picked
    // Uris as images, while pickFiles passes false.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_SEND_IMAGES),
    ) { uris -> if (uris.isNotEmpty()) attachUris(store, images, scope, context, uploadProgress, uris, true) }
    val pickFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> if (uris.isNotEmpty()) attachUris(store, images, scope, context, uploadProgress, uris, false) }
    // Checked once per composition lifetime. It gates the camera menu item.
    val hasCamera = remember {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // Holds the target file between launching the camera and its result, so the callback knows
    // which file was written.
    val cameraFile = remember { mutableStateOf<File?>(null) }
    // TakePicture reports only a Boolean, so onPhotoCaptured relies on cameraFile to know which
    // file was written.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { saved -> onPhotoCaptured(store, cameraFile, images, uploadProgress, saved) }

    Column(Modifier.fillMaxWidth()) {
        // ---- Pending-only progress banner (hidden once all transfers finish) ----
        val uploading = images.value.filter { it.uploading }
        if (uploading.isNotEmpty()) {
            val uc = images.value.count { !it.uploading && !it.failed }
            val partial = uploading.firstOrNull()?.id?.let { uploadProgress.value[it] } ?: 0f
            val progress = (uc + partial).coerceAtLeast(0f)
            // Capped at 99 so the banner never shows 100 while something is still pending.
            // coerceAtLeast(1) guards the division, though the list cannot be empty here.
            val pct = min(99, (progress / images.value.size.coerceAtLeast(1) * 100).toInt())
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(11.dp), strokeWidth = 1.dp)
                Text("附件上传中 $pct%", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (images.value.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Index i, not id, is what the remove button uses to pick the entry to drop.
                images.value.forEachIndexed { i, img ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(contentAlignment = Alignment.TopStart) {
                            // A thumbnail is shown only for images that have a preview. Everything
                            // else gets a chip with an icon, the name and, when known, the size.
                            if (img.isImage && img.preview != null) {
                                DataUrlImage(img.preview, 52, 52, 8)
                            } else {
                                Row(
                                    Modifier
                                        .heightIn(min = 36.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Icons.Outlined.Description, null, Modifier.size(15.dp), MaterialTheme.colorScheme.primary)
                                    Text(
                                        img.name,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.widthIn(max = 150.dp),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    // resolveUriMeta reports an unknown size as -1, so any size of
                                    // zero or less is hidden.
                                    if (img.size > 0) {
                                        Text(Formatter.formatShortFileSize(context, img.size), fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = monoFont)
                                    }
                                }
                            }
                            when {
                                // Both overlays cover the thumbnail or chip through
                                // matchParentSize. Because of the when order, uploading takes
                                // precedence over failed.
                                img.uploading -> Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 1.5.dp)
                                }
                                // The dimmed overlay on a failed attachment is the retry button.
                                // Tapping it hands the entry to onRetry.
                                img.failed -> Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.55f)).clickable {
                                    onRetry(img, store, images, uploadProgress)
                                }, contentAlignment = Alignment.Center) {
                                    Text("重试", fontSize = 10.sp, color = Color.White)
                                }
                                else -> Unit
                            }
                        }
                        Box(
                            Modifier.size(18.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.6f))
                                .clickable {
                                    // Builds a new list without position i, so observers of images
                                    // see a fresh value.
                                    images.value = images.value.filterIndexed { index, _ -> index != i }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Close, "删除", Modifier.size(11.dp), Color.White)
                        }
                    }
                }
            }
        }
        // ---- notebook chip ----
        if (notebook.value != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    Modifier.heightIn(min = 36.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)).padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Checklist, null, Modifier.size(15.dp), MaterialTheme.colorScheme.primary)
                    // Falls back to an empty title inside the brackets if the title becomes null
                    // during composition.
                    Text(
                        "[记事本·${notebook.value?.title ?: ""}]",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 220.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // This only clears the selection. Text already injected into the field stays
                // there.
                Box(
                    Modifier.size(18.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)).clickable { notebook.value = null },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Close, "移除记事本", Modifier.size(11.dp), Color.White)
                }
            }
        }
        // ---- input row: voice/keyboard toggle, input, attach menu or stop ----
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface.copy(alpha = 0f)).padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(chromeBg()).clickable(enabled = enabled) {
                    // Disabled when enabled is false, so the mode cannot change while offline or
                    // without a session.
                    toggleUiVoice(store, voiceMode)
                },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (voiceMode.value) Icons.Outlined.Keyboard else Icons.Outlined.GraphicEq,
                    if (voiceMode.value) "键盘输入" else "语音输入",
                    Modifier.size(17.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Voice mode replaces the text field with a tap target that calls onStartDictation.
            // The typed text is kept in state while it is hidden.
            if (voiceMode.value) {
                Row(
                    Modifier.weight(1f).androidVoiceEntryShape(chromeBg()).clickable(enabled = enabled) { onStartDictation() },
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Mic, null, Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        "点击开始说话",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                Box(
                    Modifier.weight(1f).androidFieldShape(chromeBg()).padding(horizontal = 14.dp, vertical = 8.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Placeholder priority runs awaiting, then running, then queued, then the
                    // default prompt.
                    if (text.value.text.isEmpty()) {
                        Text(
                            when {
                                awaiting -> "有卡片等待作答… 请先在上方卡片上操作"
                                running -> "任务执行中… 可继续输入追加问题,当前任务完成后自动执行"
                                queued -> "已排队,等待执行…"
                                else -> "描述要做的工作"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The IME Send action calls submit with the whole text and discards the
                    // Boolean it returns. A typed trailing newline goes through the onValueChange
                    // branch below instead.
                    BasicTextField(
                        value = text.value,
                        onValueChange = { next ->
                            val old = text.value.text
                            // A single trailing newline typed at the end sends instead of breaking the line.
                            if (next.text.length - old.length == 1 &&
                                next.text.endsWith("\n") &&
                                next.selection.start == next.text.length
                            ) {
                                // Example: old "fix bug", next "fix bug\n" with the caret at 8
                                // gives body "fix bug". A paste adds more than one character, and
                                // a newline typed mid-text leaves the caret short of the end, so
                                // neither sends.
                                val body = next.text.dropLast(1)
                                // submit returns whether it accepted the message. Only then is the
                                // field cleared.
                                if (submit(store, awaiting, scope, images, rewindSheet, text, notebook, body)) {
                                    text.value = TextFieldValue("")
                                } else {
                                    // If submit refuses, the body is kept without the newline and
                                    // the caret stays at its end.
                                    text.value = TextFieldValue(body, TextRange(body.length))
                                }
                            } else {
                                // Every ordinary edit is stored first, then checked for an '@'
                                // token that may open the mention sheet.
                                text.value = next
                                detectMention(store, mentionStart, mentionPrev, mentionOpen, next)
                            }
                        },
                        readOnly = !enabled,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = {
                            submit(store, awaiting, scope, images, rewindSheet, text, notebook, text.value.text)
                        }),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    )
                }
            }
            // The attach menu is offered only while the session is idle. A running or queued
            // session shows the stop button in its place.
            if (!running && !queued) {
                Box {
                    IconButton(onClick = { menuExpanded.value = true }, enabled = enabled) {
                        Icon(Icons.Filled.Add, null)
                    }
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = { menuExpanded.value = false },
                    ) {
                        // The menu items get the shared state holders directly, so their click
                        // helpers can close the menu, leave voice mode and edit the text.
                        attachMenuItems(
                            pickMedia,
                            pickFiles,
                            hasCamera,
                            context,
                            cameraLauncher,
                            store,
                            enabled,
                            images,
                            menuExpanded,
                            cameraFile,
                            voiceMode,
                            text,
                            mentionStart,
                            mentionPrev,
                            mentionOpen,
                            notebookPickerOpen,
                        )
                    }
                }
            } else {
                // Shown whenever running or queued is true, even if enabled is false.
                IconButton(onClick = { stopRunAction(scope, store) }) {
                    Icon(Icons.Filled.Stop, null)
                }
            }
        }
    }
    // Nothing in this function sets rewindSheet to true. It is handed to submit, and the sheet's
    // dismiss callback resets it.
    if (rewindSheet.value) {
        val checkpoints = remember(streamVersion) {
            // Keeps only checkpoint events whose seq has a user entry in the stream tree. The list
            // is recomputed when streamVersion changes.
            store.stream.events.filter { it.kind == "checkpoint" && store.stream.tree.hasUser(it.seq) }
        }
        RewindPickerSheet(checkpoints, { store.rewind(it) }, { rewindSheet.value = false })
    }
    if (notebookPickerOpen.value) {
        NotebookPickerSheet(
            store.api,
            { nb ->
                notebook.value = nb
                // Example: current text "hello" becomes "hello\n\n" followed by the injection. If
                // the current text is blank, it is replaced by the injection alone.
                val injection = notebookInjectionText(nb)
                val current = text.value.text
                val merged = if (current.isNotBlank()) current + "\n\n" + injection else injection
                // Puts the caret after the merged text so typing continues at the end.
                text.value = TextFieldValue(merged, TextRange(merged.length))
                notebookPickerOpen.value = false
            },
            { notebookPickerOpen.value = false },
        )
    }
    if (mentionOpen.value) {
        MentionPickerSheet(
            store,
            { path ->
                insertMention(mentionStart, text, mentionPrev, path)
                mentionOpen.value = false
            },
            {
                // Dismissing without choosing a path leaves the text untouched. Only mentionPrev
                // and the sheet flag change.
                mentionPrev.value = mentionStart.value
                mentionOpen.value = false
            },
        )
    }
}

// Attach menu items and their click handlers, plus a helper that reads display name,
// MIME type and size from a content Uri.
private fun pickImageClick(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    menuExpanded: MutableState<Boolean>
) {
    // The menu is closed before the launcher starts, so it is not left open when the picker
    // returns.
    menuExpanded.value = false
    // Requests images only, even though the contract allows several items up to MAX_SEND_IMAGES.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

private fun pickFileClick(
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    menuExpanded: MutableState<Boolean>
) {
    menuExpanded.value = false
    // Accepts any MIME type, so images may also arrive through this path with isImage false.
    launcher.launch(arrayOf("*/*"))
}

internal fun takePhotoClick(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    menuExpanded: MutableState<Boolean>,
    cameraFile: MutableState<File?>
) {
    menuExpanded.value = false
    // The photo goes in a "camera" folder under the app cache. mkdirs does nothing if the folder
    // exists, and its result is not checked.
    val dir = File(context.cacheDir, "camera")
    dir.mkdirs()
    // createTempFile gives a unique "shot_…jpg" name and throws IOException if the file cannot be
    // created. If that happens, the camera is never launched.
    val tmp = File.createTempFile("shot_", ".jpg", dir)
    // Stored before launching, because the result callback receives only a Boolean and needs this
    // to find the file.
    cameraFile.value = tmp
    // The authority must match a FileProvider declared in the manifest, with a path that covers
    // the cache camera folder. Otherwise getUriForFile throws IllegalArgumentException.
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
    mentionStart: MutableState<Int?>,
    mentionPrev: MutableState<Int?>,
    mentionPickerVisible: MutableState<Boolean>
) {
    menuExpanded.value = false
    // Leaves voice mode so the inserted '@' is visible in the text field.
    if (voiceActive.value) {
        voiceActive.value = false
        store.setUIVoice(false)
    }

    val current = input.value.text
    // A space is added only when the text is non-empty and does not already end in a space or
    // newline.
    val base = if (current.isNotEmpty() && !current.endsWith(" ") && !current.endsWith("\n")) {
        "$current "
    } else {
        current
    }
    val newText = "$base@"
    // Example: "see" becomes base "see " and text "see @", with mentionStart 4, the index of '@'.
    // Empty text gives "@" with start 0, and "a\n" gives "a\n@" with start 2.
    mentionStart.value = base.length
    // Cleared so the new token is not treated as one that was dismissed earlier.
    mentionPrev.value = null
    // The caret goes right after '@', so typed characters extend the token.
    input.value = TextFieldValue(text = newText, selection = TextRange(newText.length))
    mentionPickerVisible.value = true
}

private fun notebookPickerClick(
    store: WorkspaceStore,
    menuExpanded: MutableState<Boolean>,
    voiceActive: MutableState<Boolean>,
    notebookPickerVisible: MutableState<Boolean>
) {
    menuExpanded.value = false
    // Leaves voice mode so the injected notebook text shows up in the visible field.
    if (voiceActive.value) {
        voiceActive.value = false
        store.setUIVoice(false)
    }
    notebookPickerVisible.value = true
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
    mentionStart: MutableState<Int?>,
    mentionPrev: MutableState<Int?>,
    mentionPickerVisible: MutableState<Boolean>,
    notebookPickerVisible: MutableState<Boolean>
) {
    // The attachments are split by isImage. Documents and images each have their own limit.
    val imgCount = attachments.value.count { it.isImage }
    val fileCount = attachments.value.count { !it.isImage }

    DropdownMenuItem(
        text = { Text("添加图片(" + imgCount + "/4)") },
        onClick = remember(imageLauncher) { { pickImageClick(imageLauncher, menuExpanded) } },
        leadingIcon = { Icon(Icons.Filled.Photo, contentDescription = null) },
        enabled = imgCount < MAX_SEND_IMAGES
    )

    DropdownMenuItem(
        text = { Text("添加文档(" + fileCount + "/99)") },
        onClick = remember(fileLauncher) { { pickFileClick(fileLauncher, menuExpanded) } },
        leadingIcon = { Icon(Icons.Filled.Description, contentDescription = null) },
        enabled = fileCount < MAX_SEND_FILES
    )

    // Requires a camera feature and room under the image limit. takePhotoClick also writes into
    // cameraFile.
    DropdownMenuItem(
        text = { Text("拍摄照片") },
        onClick = remember(context, cameraLauncher) {
            { takePhotoClick(context, cameraLauncher, menuExpanded, cameraFile) }
        },
        leadingIcon = { Icon(Icons.Filled.PhotoCamera, contentDescription = null) },
        enabled = canTakePhoto && imgCount < MAX_SEND_IMAGES
    )

    // The mention item appears only when the current project allows file access.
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
                        mentionStart,
                        mentionPrev,
                        mentionPickerVisible
                    )
                }
            },
            leadingIcon = { Icon(Icons.Filled.AlternateEmail, contentDescription = null) },
            enabled = actionsEnabled
        )
    }

    // Like the mention item, this is disabled by actionsEnabled, and it opens the notebook sheet
    // instead of editing the text.
    DropdownMenuItem(
        text = { Text("插入记事本") },
        onClick = remember(store) {
            {
                notebookPickerClick(store, menuExpanded, voiceActive, notebookPickerVisible)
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
    // Any exception thrown while reading, such as a SecurityException from the resolver, makes the
    // result null instead of propagating.
    return runCatching {
        val mime = context.contentResolver.getType(uri)
        // A provider that returns no cursor still yields a result: "file", the MIME type and size
        // -1.
        val cursor: Cursor = context.contentResolver.query(uri, null, null, null, null)
            ?: return@runCatching Triple("file", mime, -1L)

        cursor.use { c ->
            var name: String? = null
            var size = -1L
            // getColumnIndex returns -1 for a missing column, which the checks below guard
            // against.
            val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
            // Only the first row is read. An empty cursor leaves the defaults of null name and
            // size -1.
            if (c.moveToFirst()) {
                if (nameIdx >= 0 && !c.isNull(nameIdx)) name = c.getString(nameIdx)
                if (sizeIdx >= 0 && !c.isNull(sizeIdx)) size = c.getLong(sizeIdx)
            }
            // A null name falls back to "file". The MIME type may be null, and the size stays -1
            // when unknown.
            Triple(name ?: "file", mime, size)
        }
    }.getOrNull()
}
