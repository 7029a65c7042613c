/*
 * Direct-message screen for one peer, driven by the shared IM store in env: conversation state,
 * the current user, the conversation list, the compute-block notice and the sending flag are
 * collected as flows, and local state covers the draft, the attachment menu, upload progress, one
 * download at a time, expired file ids and the open dialogs. Entering the screen opens the peer in
 * the store, and leaving it disposes it. Messages are shown newest-first in a reversed list, and
 * reaching the oldest row asks the store for an older page. Image, camera and file pickers feed
 * the upload helpers. A tapped file opens a dialog that leads to preview, share or forward, a
 * tapped image opens a full-screen viewer, and dictation runs as an overlay over the whole screen.
 */
package com.veldetec.autodev.ui.im

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.ImFileBrief
import com.veldetec.autodev.model.ImForwardRef
import com.veldetec.autodev.net.ApiClient
import com.veldetec.autodev.net.ApiError
import com.veldetec.autodev.store.ImConversationState
import com.veldetec.autodev.store.PendingDeliveryPreview
import com.veldetec.autodev.store.deliveryPreviewKindOf
import com.veldetec.autodev.ui.chat.DictationHost
import com.veldetec.autodev.ui.chat.DictationOverlay
import com.veldetec.autodev.ui.chat.ImageViewer
import com.veldetec.autodev.ui.chat.resolveUriMeta
import com.veldetec.autodev.ui.chat.takePhotoClick
import com.veldetec.autodev.ui.workspace.DeliveryPreviewSheet
import com.veldetec.autodev.ui.workspace.shareDeliveryFile
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val S = ComposableSingletonsImChatScreen

/**
 * 与一位同事的私信: 进入即 open(拉历史、标已读), 离开 close; 上翻加载更早; 发文本、图片(相册/拍照)、
 * 文件(一次最多 4 个); 文件可预览 / 下载(分享出去) / 转发给同事; 点图看大图; 语音输入。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImChatScreen(env: AppEnvironment, peerId: String, peerName: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val states by env.im.convStates.collectAsState()
    // Conversation states are keyed by peer id, and until the store has an entry for this peer an
    // empty default state is rendered.
    val state = states[peerId] ?: ImConversationState()
    val user by env.auth.user.collectAsState()
    val conversations by env.im.conversations.collectAsState()
    val computeBlock by env.im.computeBlock.collectAsState()
    val sending by env.im.sending.collectAsState()
    // Title fallback chain, where an empty string counts as missing: the passed name, then the
    // matching conversation's display name, then the first 8 characters of the peer id (for
    // example "a1b2c3d4e5f6" becomes "a1b2c3d4").
    val title = peerName?.ifEmpty { null }
        ?: conversations?.firstOrNull { it.peer.id == peerId }?.peer?.displayName?.ifEmpty { null }
        ?: peerId.take(8)

    // Only the draft and cameraFile use rememberSaveable, so they survive activity recreation; the
    // busy flags, progress values and dialogs are reset when the activity is recreated.
    var input by rememberSaveable { mutableStateOf("") }
    val attachMenuOpen = remember { mutableStateOf(false) }
    val imageBusy = remember { mutableStateOf(false) }
    val imageProgress = remember { mutableStateOf<Float?>(null) }
    val pendingThumbs = remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    val fileBusy = remember { mutableStateOf(false) }
    val fileProgress = remember { mutableStateOf<Float?>(null) }
    val pendingFileNames = remember { mutableStateOf<List<String>>(emptyList()) }
    // The camera app can cause this activity to be recreated while it is open, so the target File
    // must be saved for the TakePicture callback to find it afterwards.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    // Holds the id of the single file being downloaded; while it is non-null, further download
    // requests are ignored.
    var downloadingFile by remember { mutableStateOf<String?>(null) }
    // Grows each time the server reports a file as expired, and is passed to every row.
    var expiredFileIds by remember { mutableStateOf(emptySet<String>()) }
    var fileAction by remember { mutableStateOf<ImFileBrief?>(null) }
    var forwardFile by remember { mutableStateOf<ImFileBrief?>(null) }
    var viewerUrl by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<PendingDeliveryPreview?>(null) }
    var showDictation by remember { mutableStateOf(false) }

    // Keyed on peerId: open runs on entry and again if the peer changes, and the returned
    // disposable runs on leaving the screen or before the next peer is opened.
    DisposableEffect(peerId) {
        env.im.open(peerId)
        ImStoreDisposable(env, peerId)
    }

    // Each picked image is read fully into memory on the IO dispatcher. A uri that cannot be read
    // is dropped through runCatching and mapNotNull, and the name falls back to "image.jpg" when
    // resolveUriMeta returns null. If every uri fails, an empty list is still handed to
    // sendImageData.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            val data = withContext(Dispatchers.IO) {
                uris.mapNotNull { uri ->
                    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                        ?.let { it to (resolveUriMeta(context, uri)?.first ?: "image.jpg") }
                }
            }
            sendImageData(context, scope, imageBusy, imageProgress, pendingThumbs, env, peerId, data)
        }
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = cameraFile.value ?: return@rememberLauncherForActivityResult
        cameraFile.value = null
        // sendTakenPicture is started on the IO dispatcher.
        if (saved) scope.launch(Dispatchers.IO) {
            sendTakenPicture(file, context, scope, imageBusy, imageProgress, pendingThumbs, env, peerId)
        } else file.delete()
    }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { pickDocs(uris, context, env, peerId, fileBusy, fileProgress, pendingFileNames) }
    }

    // 下载到 cacheDir/deliveries; 预览能看的格式进预览, 其余(及「下载」)分享出去。过期(410)记入 expiredFileIds。
    val download: (ImFileBrief, Boolean) -> Unit = { file, wantPreview ->
        if (downloadingFile == null) {
            downloadingFile = file.id
            scope.launch {
                // Keeps only the last path segment of the name: "docs/report.pdf" becomes
                // "report.pdf", and a name ending in "/" becomes "file". Files with the same base
                // name therefore map to the same destination.
                val dest = File(File(context.cacheDir, "deliveries"), file.name.substringAfterLast('/').ifEmpty { "file" })
                try {
                    env.im.downloadFile(file, dest)
                    val kind = deliveryPreviewKindOf(dest.name)
                    // Preview is used only when it was asked for and deliveryPreviewKindOf
                    // recognises the extension. Otherwise the file is shared, so choosing preview
                    // on an unknown format still ends in the share sheet.
                    if (wantPreview && kind != null) preview = PendingDeliveryPreview(dest, kind) else shareDeliveryFile(context, dest)
                } catch (e: ApiError.Expired) {
                    expiredFileIds = expiredFileIds + file.id
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(context, e.message ?: "下载失败", Toast.LENGTH_SHORT).show()
                } finally {
                    // Cleared in finally so that a failed or cancelled download never blocks later
                    // ones.
                    downloadingFile = null
                }
            }
        }
    }

    // 倒序排布: 下标 0 是最新一条, 列表天然停在底部; 滚到最后一项(最早)即上翻加载。
    val items = state.messages.asReversed()
    // Uses a reversed layout: index 0 is the newest message and is drawn at the bottom.
    val listState = rememberLazyListState()
    // Older pages are added at the front of messages and leave lastOrNull unchanged, so only a
    // genuinely new message moves this key.
    val newestId = state.messages.lastOrNull()?.id
    // Jumps to the newest message whenever a new one arrives, even if the user had scrolled up.
    LaunchedEffect(newestId) { if (newestId != null) listState.scrollToItem(0) }
    // Derived state recomputes only when the layout changes. The value is true once the last
    // visible index reaches the final item; for example, with 30 items and last visible index 29
    // it is true. An empty list gives false.
    val atOldest by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 1
        }
    }
    // Also keyed on the message count, so if the oldest edge is still visible after a page
    // arrives, another page is requested. When the count stops growing, the effect does not run
    // again.
    LaunchedEffect(atOldest, state.messages.size) { if (atOldest) env.im.loadOlder(peerId) }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = { IconButton(onClick = onBack, content = S.backIcon) },
                )
            },
        ) { padding ->
            Column(Modifier.padding(padding).consumeWindowInsets(padding).imePadding().fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The centred spinner appears only on the first load while no messages exist;
                    // the list is drawn on top of it.
                    if (state.loading && items.isEmpty()) CircularProgressIndicator(Modifier.align(Alignment.Center))
                    LazyColumn(state = listState, reverseLayout = true, modifier = Modifier.fillMaxSize()) {
                        items(
                            items.size,
                            key = imMessageListItemKey(items) { _, m -> m.id },
                            contentType = imMessageListItemType(items),
                        ) { i ->
                            ImMessageListItemContent(
                                items[i], user?.id, downloadingFile, null, expiredFileIds, env,
                                onOpenFile = { fileAction = it },
                                onOpenImage = { img ->
                                    scope.launch {
                                        viewerUrl = env.im.imageURL(img.key)
                                        if (viewerUrl == null) Toast.makeText(context, "图片加载失败", Toast.LENGTH_SHORT).show()
                                    }
                                },
                            )
                        }
                        // This row comes after the messages, so in the reversed layout it sits at
                        // the top. It also counts toward totalItemsCount in the atOldest check.
                        if (state.loadingOlder) item {
                            Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(Modifier.size(20.dp))
                            }
                        }
                    }
                }
                // Images and files each have their own busy flag and their own preview strip with
                // progress.
                if (imageBusy.value) ImPendingUploads(pendingThumbs.value, emptyList(), imageProgress.value)
                if (fileBusy.value) ImPendingUploads(emptyList(), pendingFileNames.value, fileProgress.value)
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        // The attach button is disabled while either kind of upload is running,
                        // which allows only one upload batch at a time.
                        IconButton(
                            onClick = { attachMenuOpen.value = true },
                            enabled = !imageBusy.value && !fileBusy.value,
                            content = S.attachIcon,
                        )
                        DropdownMenu(expanded = attachMenuOpen.value, onDismissRequest = { attachMenuOpen.value = false }) {
                            DropdownMenuItem(text = S.imageText, leadingIcon = S.imageIcon, onClick = {
                                attachMenuOpen.value = false
                                pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            })
                            // Closing the menu is left to takePhotoClick, which receives
                            // attachMenuOpen and cameraFile.
                            DropdownMenuItem(text = S.takePhotoText, leadingIcon = S.cameraIcon, onClick = {
                                takePhotoClick(context, takePicture, attachMenuOpen, cameraFile)
                            })
                            DropdownMenuItem(text = S.fileText, leadingIcon = S.fileIcon, onClick = {
                                attachMenuOpen.value = false
                                pickFiles.launch(arrayOf("*/*"))
                            })
                        }
                    }
                    // The dictation overlay opens only if ensureVoiceCompute returns true.
                    IconButton(onClick = { scope.launch { if (env.im.ensureVoiceCompute()) showDictation = true } }) {
                        Icon(Icons.Outlined.Mic, contentDescription = "语音输入")
                    }
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("发消息") },
                        maxLines = 5,
                    )
                    // The draft is captured and cleared before the send coroutine starts, so a
                    // second tap sees an empty field and stays disabled. Sending is also blocked
                    // while the store reports a send in progress.
                    IconButton(
                        onClick = {
                            val text = input
                            input = ""
                            scope.launch { send(env, peerId, text, context) }
                        },
                        enabled = input.isNotBlank() && !sending,
                    ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送") }
                }
            }
        }

        if (showDictation) {
            // The host is remembered per peer. Its members read env, scope and context at call
            // time, and send goes through the same helper as the send button.
            val host = remember(peerId) {
                object : DictationHost {
                    override val api: ApiClient get() = env.auth.api
                    override fun presentComputeIssue(message: String) { scope.launch { presentComputeIssue(env, message) } }
                    override fun send(text: String) { scope.launch { send(env, peerId, text, context) } }
                    override fun report(message: String) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                    override fun decideSend(text: String): String? = null
                }
            }
            DictationOverlay(host) { showDictation = false }
        }
    }

    // Every action first clears fileAction so the dialog closes, then either downloads for
    // preview, downloads for sharing, or opens the contact picker for forwarding.
    fileAction?.let { file ->
        AlertDialog(
            onDismissRequest = { fileAction = null },
            title = { Text(file.name) },
            confirmButton = {
                Row {
                    TextButton(onClick = { fileAction = null; download(file, true) }, content = S.previewButton)
                    TextButton(onClick = { fileAction = null; download(file, false) }, content = S.downloadButton)
                    TextButton(onClick = { fileAction = null; forwardFile = file }, content = S.shareToColleagueButton)
                }
            },
            dismissButton = { TextButton(onClick = { fileAction = null }, content = S.cancelButton) },
        )
    }
    forwardFile?.let { file ->
        ImContactPickerDialog(env, onPick = { c ->
            forwardFile = null
            scope.launch {
                // forwardFile returns an error message or null. Null means success and shows
                // "已转发".
                val error = env.im.forwardFile(c.id, ImForwardRef.imFile(file.id))
                Toast.makeText(context, error ?: "已转发", Toast.LENGTH_SHORT).show()
            }
        }, onDismiss = { forwardFile = null })
    }
    // Both dismissing and confirming go through clearComputeBlock, so the notice stays up until
    // the store clears it. The title and text slots are omitted when their values are null.
    computeBlock?.let { block ->
        AlertDialog(
            onDismissRequest = { env.im.clearComputeBlock() },
            title = if (block.title != null) { { Text(block.title) } } else null,
            text = if (block.message != null) { { Text(block.message) } } else null,
            confirmButton = { TextButton(onClick = { env.im.clearComputeBlock() }, content = S.gotItButton) },
            dismissButton = S.emptyContent,
        )
    }
    // Sharing from the preview closes the sheet first and then shares the same downloaded file.
    preview?.let { p ->
        DeliveryPreviewSheet(p, onClose = { preview = null }, onShare = { preview = null; shareDeliveryFile(context, it.file) })
    }
    // The viewer is given a single-element list starting at index 0.
    viewerUrl?.let { url -> ImageViewer(listOf(url), 0) { viewerUrl = null } }
}

/** 发送中的图片缩略图 / 文件名与上传进度。 */
@Composable
private fun ImPendingUploads(thumbs: List<Bitmap>, names: List<String>, progress: Float?) {
    // Thumbnails and file names share one row. Names use a non-filling weight, so several names
    // split the width and each is ellipsized to one line.
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            thumbs.forEach {
                Image(it.asImageBitmap(), null, Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
            }
            names.forEach {
                Text(it, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A null progress shows an indeterminate bar, and a value shows a determinate bar.
        if (progress != null) LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
        else LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
