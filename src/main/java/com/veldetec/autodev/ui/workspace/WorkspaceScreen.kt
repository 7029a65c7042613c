/*
 * Shows one project's workspace. The ViewModel factory builds a `WorkspaceStore` bound to a scope
 * it creates and hands to the ViewModel. The screen waits until the project appears in
 * `env.projects`, then gets a ViewModel keyed by project id, selects the initial session and
 * starts the store. It collects the store's flows into a top bar, the chat stream, the composer
 * and a set of overlays. Each hint dialog is driven by a nullable store flow and closed through
 * the matching store clear method. `shareDeliveryFile` passes a downloaded file to the system
 * share chooser.
 */
package com.veldetec.autodev.ui.workspace

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.ChatAttach
import com.veldetec.autodev.model.ImContact
import com.veldetec.autodev.model.ImForwardRef
import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.model.Project
import com.veldetec.autodev.ui.chat.ChatStreamView
import com.veldetec.autodev.ui.chat.ComposerView
import com.veldetec.autodev.ui.chat.DictationOverlay
import com.veldetec.autodev.ui.im.ImContactSearchList
import com.veldetec.autodev.ui.shared.launchInAppBrowser
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** store 跑在 ViewModel 自己的 scope 里，随 ViewModel 清理而停止。 */
fun makeWorkspaceViewModel(env: AppEnvironment, project: Project): ViewModelProvider.Factory {
    // `modelClass` is never inspected: every request yields a `WorkspaceViewModel`, hence the
    // unchecked cast.
    return object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // SupervisorJob keeps one failing child from cancelling the store's other coroutines.
            // `Main.immediate` runs work in place when already on the main thread.
            val storeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
            return WorkspaceViewModel(env.makeWorkspaceStore(project, storeScope), storeScope) as T
        }
    }
}

/** 工作区：顶栏（项目名、会话列表、预览链接）+ 消息流 + 输入框，以及各类提示弹窗。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkspaceScreen(
    env: AppEnvironment,
    projectId: String,
    initialSessionId: String?,
    onBack: () -> Unit,
) {
    // `project` is looked up again on each emission of the project list.
    val projects by env.projects.projects.collectAsState()
    val project = projects.firstOrNull { it.id == projectId }
    if (project == null) {
        // 进程重建后项目列表可能尚未加载
        LaunchedEffect(projectId) { env.projects.refresh() }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        // Returning early means no ViewModel or store exists until the project resolves. When the
        // list emits and contains it, recomposition continues past this point.
        return
    }
    // The key gives each project its own ViewModel under the same owner. The factory runs only
    // when no ViewModel exists for that key, so the store keeps the `project` it was first built
    // with.
    val vm: WorkspaceViewModel = viewModel(key = "workspace-$projectId", factory = makeWorkspaceViewModel(env, project))
    val store = vm.store
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail by store.detail.collectAsState()
    val sessions by store.sessions.collectAsState()
    val activeSessionId by store.activeSessionId.collectAsState()
    val notice by store.notice.collectAsState()
    val concurrencyBlock by store.concurrencyBlock.collectAsState()
    val computeBlock by store.computeBlock.collectAsState()
    val pendingShare by store.pendingShare.collectAsState()
    val pendingPreview by store.pendingPreview.collectAsState()

    var showSessions by remember { mutableStateOf(false) }
    var previewMenuOpen by remember { mutableStateOf(false) }
    var forwardTarget by remember { mutableStateOf<ForwardTarget?>(null) }
    val showDictation = remember { mutableStateOf(false) }
    val images = remember { mutableStateOf<List<ChatAttach>>(emptyList()) }
    val notebook = remember { mutableStateOf<Notebook?>(null) }

    // The `Unit` key runs selection and start once per entry into composition. Selection is
    // skipped when the requested session is already active.
    LaunchedEffect(Unit) {
        // start 前选中只记下 id，由 start 打开该会话
        if (initialSessionId != null && initialSessionId != store.activeSessionId.value) {
            store.selectSession(initialSessionId)
        }
        startWorkspaceStore(store)
    }
    DisposableEffect(Unit) { NoticeViewingDisposable(env) }
    // Publishes the active session id, which may be null, to `env.notices.viewing` whenever it
    // changes.
    LaunchedEffect(activeSessionId) { env.notices.viewing = activeSessionId }
    // The store is cleared before sharing. The null that follows relaunches this effect, which
    // returns at once, so one file is offered to the share sheet only once.
    LaunchedEffect(pendingShare) {
        val file = pendingShare ?: return@LaunchedEffect
        store.clearPendingShare()
        shareDeliveryFile(context, file)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(detail.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The subtitle appears only when the active id matches a session in the
                        // loaded list.
                        sessions.firstOrNull { it.id == activeSessionId }?.let {
                            Text(
                                it.title,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = `ComposableSingletons$WorkspaceScreenKt`.backIcon,
                    )
                },
                actions = {
                    val links = detail.previewLinks
                    if (links.isNotEmpty()) {
                        // The Box anchors the DropdownMenu to the icon. The icon and menu appear
                        // only when `previewLinks` is non-empty.
                        Box {
                            IconButton(
                                onClick = { previewMenuOpen = true },
                                content = `ComposableSingletons$WorkspaceScreenKt`.previewIcon,
                            )
                            DropdownMenu(expanded = previewMenuOpen, onDismissRequest = { previewMenuOpen = false }) {
                                links.forEach { link ->
                                    DropdownMenuItem(
                                        text = {
                                            Column {
                                                Text(link.name)
                                                Text(
                                                    link.display,
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                )
                                            }
                                        },
                                        onClick = {
                                            previewMenuOpen = false
                                            context.launchInAppBrowser(link.url)
                                        },
                                    )
                                }
                            }
                        }
                    }
                    IconButton(
                        onClick = { showSessions = true },
                        content = `ComposableSingletons$WorkspaceScreenKt`.sessionsIcon,
                    )
                },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).consumeWindowInsets(inner).imePadding()) {
            // The weight gives the stream all height the composer does not use.
            Box(Modifier.weight(1f)) {
                // The callback's event and index become a forward target only when a session is
                // active. With no active session, nothing happens.
                ChatStreamView(store) { event, index ->
                    activeSessionId?.let { forwardTarget = ForwardTarget(event.seq, index, it) }
                }
            }
            // `images` and `notebook` are hoisted into this screen, so the dictation overlay below
            // shares the same `images` state.
            ComposerView(
                store = store,
                onStartDictation = { scope.launch { updateDictationState(store, showDictation) } },
                images = images,
                notebook = notebook,
            )
        }
    }

    // Each overlay is driven by its own state: the sheet by `showSessions`, dictation by
    // `showDictation`, and the delivery preview by the store's non-null `pendingPreview`.
    if (showSessions) SessionSheet(store) { showSessions = false }
    if (showDictation.value) DictationOverlay(store, images) { showDictation.value = false }
    pendingPreview?.let { DeliveryPreviewSheet(it, store::clearPendingPreview, store::shareDelivery) }

    // `peer` is remembered per target, so opening the dialog for a different event starts with no
    // contact chosen.
    forwardTarget?.let { target ->
        var peer by remember(target) { mutableStateOf<ImContact?>(null) }
        AlertDialog(
            onDismissRequest = { forwardTarget = null },
            text = { ImContactSearchList(env, peer?.id, { peer = it }) },
            confirmButton = {
                Button(
                    onClick = {
                        val to = peer ?: return@Button
                        forwardTarget = null
                        store.launchDetached {
                            // The ref is built from the target captured at click time. The dialog
                            // is already closed and `forwardTarget` is null by now.
                            val ref = ImForwardRef.delivery(project.id, target.sessionId, target.seq, target.index)
                            // The forward runs through `store.launchDetached`, not this screen's
                            // scope. A non-null result from `forwardFile` is passed to
                            // `store.report`.
                            env.im.forwardFile(to.id, ref)?.let(store::report)
                        }
                    },
                    enabled = peer != null,
                    content = `ComposableSingletons$WorkspaceScreenKt`.confirmButton,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { forwardTarget = null },
                    content = `ComposableSingletons$WorkspaceScreenKt`.cancelButton,
                )
            },
        )
    }

    // `notice`, `concurrencyBlock` and `computeBlock` each drive a separate dialog. Outside taps
    // and the button both call that flow's clear method. For `computeBlock`, a null title falls
    // back to the generic hint title, and a null message shows no body text.
    notice?.let { text ->
        AlertDialog(
            onDismissRequest = store::clearNotice,
            title = `ComposableSingletons$WorkspaceScreenKt`.hintTitle,
            text = { Text(text) },
            confirmButton = {
                TextButton(
                    onClick = store::clearNotice,
                    content = `ComposableSingletons$WorkspaceScreenKt`.okButton,
                )
            },
        )
    }
    // Same pattern as the notice dialog. Here the button is a filled "got it" button rather than a
    // text "OK".
    concurrencyBlock?.let { text ->
        AlertDialog(
            onDismissRequest = store::clearConcurrencyBlock,
            title = `ComposableSingletons$WorkspaceScreenKt`.hintTitle,
            text = { Text(text) },
            confirmButton = {
                Button(
                    onClick = store::clearConcurrencyBlock,
                    content = `ComposableSingletons$WorkspaceScreenKt`.gotItButton,
                )
            },
        )
    }
    // 算力拦截：标题与说明按 compute-status（或 FUNDS 兜底）给的原文展示
    computeBlock?.let { status ->
        AlertDialog(
            onDismissRequest = store::clearComputeBlock,
            title = status.title?.let { title -> { Text(title) } }
                ?: `ComposableSingletons$WorkspaceScreenKt`.hintTitle,
            text = status.message?.let { message -> { Text(message) } },
            confirmButton = {
                Button(
                    onClick = store::clearComputeBlock,
                    content = `ComposableSingletons$WorkspaceScreenKt`.gotItButton,
                )
            },
        )
    }
}

// 已下载的交付文件(及 IM 文件)经 FileProvider 交给系统分享面板
internal fun shareDeliveryFile(context: Context, file: File) {
    // The authority is the package name plus ".fileprovider". FileProvider rejects the call with
    // IllegalArgumentException if that provider or a path covering `file` is not configured.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
    val send = Intent(Intent.ACTION_SEND)
        .setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read grant on the SEND intent lets the chosen app open the content URI. The chooser is
    // titled with the file name.
    context.startActivity(Intent.createChooser(send, file.name))
}
