/*
 * Shows a dialog that browses directories on a remote machine through ApiClient and returns the
 * directory the user is viewing, together with the two top-level loaders it uses. The dialog owns
 * the listing, loading, error, typed-path and sequence states, and passes them into
 * loadDirSus/loadDir, which fetch a MachineDirListing and write the result back. A sequence
 * counter lets only the newest request update the screen. The first load asks for a null path when
 * the dialog opens. A drive bar appears only after a Windows-style path has been shown. The
 * new-folder sub-dialog creates a folder and then loads it, and onPick only ever receives
 * listing.path.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.model.MachineDirListing
import com.veldetec.autodev.net.ApiClient
import com.veldetec.autodev.net.ApiError
import com.veldetec.autodev.net.Endpoints
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 目录浏览器对话框:列出机器上的真实目录。
 *
 * 目录可点击进入,文件只展示;另有上级按钮、手动输入框、Windows 盘符切换条与新建文件夹。
 *
 * - [title] 顶部标题
 * - [onPick] 用户点选定按钮时给的绝对路径(== `listing.path`)
 * - [pickLabel] 选定按钮文案(默认"选定此目录")
 */
@Composable
fun MachineDirBrowserDialog(
    api: ApiClient,
    serverId: String,
    title: String,
    /** 用户点"选定此目录"时回调的绝对路径(== listing.path) */
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    /** 选定按钮文案。默认"选定此目录"。 */
    pickLabel: String = "选定此目录",
    /** 取消按钮文案。默认"取消"。 */
    cancelLabel: String = "取消",
    /** 可选副标题,显示在目录浏览区上方。 */
    hint: String? = null,
) {
    // Coroutines started here belong to the dialog's composition, so loads and mkdir calls still
    // in flight are cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()

    // These states are kept as MutableState objects, not only as delegates, because the top-level
    // loaders below must read and write them directly.
    val listingState = remember { mutableStateOf<MachineDirListing?>(null) }
    val listing by listingState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    // Each load increments this counter, and a response is applied only if its number is still
    // current. If the user clicks through several folders quickly, the last folder requested wins,
    // not the last response to arrive.
    val loadSeqState = remember { mutableStateOf(0) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    /** 手动输入框的值。loadDir 成功时回填成 listing.path,用户改后点"前往"按它走。 */
    val typedState = remember { mutableStateOf("") }
    // Holds free text until "前往" is pressed. A successful load overwrites it with the path the
    // server returned.
    var typed by typedState

    // Windows 驱动器快捷条:从当前 listing 路径(`X:\...`)前缀取活动盘。
    // Linux / macOS root `/` 不显示(无 X:\ 前缀)。
    val activeDrive: String? = listing?.path?.let { p ->
        if (p.length >= 3 && p[0].isLetter() && p[1] == ':' && (p[2] == '\\' || p[2] == '/')) {
            // Example: "c:\Users" gives "C:". "/home" gives null, and so does "C:" alone, because
            // the path needs at least three characters with a separator in third place.
            p.substring(0, 2).uppercase()
        } else null
    }
    // 探测可用盘:列出活动盘根目录(`X:\`),取其中形如 `X:` 的目录项作为盘符。
    // 探测失败时不显示盘符条。
    var drives by remember { mutableStateOf<List<String>?>(null) }
    // The effect restarts whenever the active drive changes. Since drives is checked first, the
    // probe succeeds at most once per dialog, and a failed probe is retried on the next drive
    // change.
    LaunchedEffect(activeDrive) {
        val a = activeDrive ?: return@LaunchedEffect
        if (drives != null) return@LaunchedEffect // 已探测过
        val r = try {
            api.request(
                Endpoints.machineDir(serverId, "${a}\\"),
                MachineDirListing.serializer(),
            )
        } catch (_: Exception) {
            // On failure drives stays null, so the drive bar stays hidden instead of showing a
            // partial list.
            return@LaunchedEffect
        }
        // Only entries of type "dir" whose name is exactly a letter plus a colon count as drives.
        // Any other entry in the root is ignored.
        val all = (r.entries.filter { it.type == "dir" && it.name.length == 2 && it.name[0].isLetter() && it.name[1] == ':' }
            .map { it.name.uppercase() })
        // The active drive is always included even if the root listing does not mention it. The
        // set removes duplicates and sorts the result, e.g. a="C:", all=["D:","c:"] gives
        // ["C:","D:"].
        drives = (setOf(a) + all).toSortedSet().toList()
    }

    // State for the new-folder sub-dialog. It is kept separate from the browse state so that a
    // mkdir error never replaces the listing error.
    var mkdirOpen by remember { mutableStateOf(false) }
    var mkdirName by remember { mutableStateOf("") }
    var mkdirError by remember { mutableStateOf<String?>(null) }
    var mkdirBusy by remember { mutableStateOf(false) }

    // The local forms bind this dialog's states; the arity differs, so their bodies call the
    // top-level loadDirSus / loadDir below.
    suspend fun loadDirSus(path: String?): Boolean =
        loadDirSus(api, serverId, loadSeqState, loadingState, errorState, listingState, typedState, path)
    // loadDirSus is awaited and reports whether its data was applied. loadDir starts it in scope
    // and discards the result, for use in click handlers.
    fun loadDir(path: String?) = loadDir(scope, api, serverId, loadSeqState, loadingState, errorState, listingState, typedState, path)

    // A null path leaves the starting directory to the server. The "主目录" button and the error
    // retry load this same default.
    LaunchedEffect(Unit) { loadDirSus(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (hint != null) {
                    Text(
                        hint,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Windows 盘符切换条:仅当探测到盘符时才渲染,当前活动盘高亮。
                val driveList = drives
                if (driveList != null && driveList.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each button loads the drive root, e.g. "D:" becomes "D:\". The button
                        // matching activeDrive is coloured primary.
                        driveList.forEach { d ->
                            TextButton(onClick = { loadDir("$d\\") }, enabled = !loading) {
                                Text(
                                    text = d,
                                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                                    color = if (d == activeDrive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }

                // 手动输入框:可输入任意路径后点"前往"跳转;loadDir 成功后回填为当前路径。
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    placeholder = { Text("输入路径") },
                    singleLine = true,
                    enabled = !loading,
                    textStyle = MaterialTheme.typography.bodySmall.copy(
                        fontFamily = FontFamily.Monospace,
                    ),
                )

                // 操作行:上级 + 默认目录 + 前往。
                // 上级按钮仅在 parent != null 时可用;否则已是根。
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uses the parent the server reported in the listing instead of cutting the
                    // path on the client, so the button is disabled exactly when the server gives
                    // no parent.
                    TextButton(
                        enabled = listing?.parent != null && !loading,
                        onClick = { listing?.parent?.let { loadDir(it) } },
                    ) { Text("↰ 上级") }
                    TextButton(
                        enabled = !loading,
                        onClick = { loadDir(null) },
                    ) { Text("↻ 主目录") }
                    // The trimmed text is sent as it is. Only a successful load moves the listing,
                    // and with it what the confirm button picks.
                    TextButton(
                        enabled = !loading,
                        onClick = { loadDir(typed.trim()) },
                    ) { Text("↩ 前往") }
                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp))
                    }
                }

                // Needs a listing because the new folder's base path is listing.path.
                TextButton(
                    enabled = listing != null && !loading,
                    onClick = { mkdirName = ""; mkdirError = null; mkdirOpen = true },
                ) { Text("＋ 新建文件夹到当前目录") }

                // While an error is shown, return@Column skips the path line and the entry list.
                // The retry button goes back to the default directory rather than the path that
                // failed.
                if (error != null) {
                    Text(
                        error ?: "",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { loadDir(null) }, enabled = !loading) {
                        Text("重试")
                    }
                    return@Column
                }

                // 当前浏览目录的路径。
                Text(
                    listing?.path ?: "—",
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontFamily = FontFamily.Monospace,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Directories are listed first and files after them. The "d:" and "f:" key
                // prefixes keep keys unique even if a file and a directory share a path.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    val dirs = listing?.entries.orEmpty().filter { it.type == "dir" }
                    val files = listing?.entries.orEmpty().filter { it.type != "dir" }
                    // A tap loads the entry's full path from the server, not a path built from the
                    // current path plus the name.
                    items(dirs, key = { "d:${it.path}" }) { e ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !loading) { loadDir(e.path) }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text("📁", style = MaterialTheme.typography.bodyMedium)
                            Text(
                                e.name,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    items(files, key = { "f:${it.path}" }) { e ->
                        // 文件行只显示,不可点(目录浏览器只选目录)。
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text("·", style = MaterialTheme.typography.bodyMedium)
                            Text(
                                e.name,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Checks all entries, so "(空目录)" appears only when there are neither
                    // directories nor files.
                    if (listing != null && listing!!.entries.isEmpty()) {
                        item {
                            Text(
                                "(空目录)",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.outline,
                            )
                        }
                    }
                    // Relies on the server's truncated flag. The client adds no limit of its own
                    // beyond the 320dp height cap.
                    if (listing?.truncated == true) {
                        item {
                            Text(
                                "目录项过多,已截断显示",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.outline,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                // "选定此目录"只针对 listing.path —— 即用户当前正在浏览的目录,
                // 而不是手动输入框里可能未前往的值。
                enabled = listing != null && !loading && error == null,
                onClick = { listing?.let { onPick(it.path) } },
            ) {
                // The confirm button also requires error == null, so after a failed load the user
                // cannot pick the older listing that is still held.
                Text(pickLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(cancelLabel)
            }
        },
    )

    // 新建文件夹对话框:在当前目录下创建,成功后直接进入新目录。
    if (mkdirOpen) {
        // While a create is running, tapping outside does not close the dialog, and the cancel
        // button is disabled as well.
        AlertDialog(
            onDismissRequest = { if (!mkdirBusy) mkdirOpen = false },
            title = { Text("新建文件夹") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "在 ${listing?.path ?: "—"} 下创建,创建后直接进入",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    OutlinedTextField(
                        value = mkdirName,
                        onValueChange = { mkdirName = it.take(60); mkdirError = null },
                        placeholder = { Text("文件夹名称") },
                        singleLine = true,
                        isError = mkdirError != null,
                    )
                    if (mkdirError != null) {
                        Text(
                            mkdirError ?: "",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = mkdirName.isNotBlank() && !mkdirBusy,
                    onClick = {
                        val base = listing?.path ?: return@TextButton
                        val name = mkdirName.trim()
                        if (name.isEmpty()) return@TextButton
                        if (name.contains('/') || name.contains('\\')) {
                            // Names with either separator are rejected on the client, so the new
                            // folder is always a direct child of the current directory.
                            mkdirError = "名称不能包含路径分隔符 / 或 \\"
                            return@TextButton
                        }
                        val sep = if (base.contains("\\")) "\\" else "/"
                        val newPath = base.trimEnd('/', '\\') + sep + name
                        scope.launch {
                            // newPath joins base, a separator and the name, after trimming
                            // trailing separators from base. For example, "C:\Users\" with "new"
                            // gives "C:\Users\new", and "/" with "x" gives "/x". The separator is
                            // "\" if base contains one, otherwise "/".
                            mkdirBusy = true
                            try {
                                // The sub-dialog closes only after the server confirms. Because
                                // loadDirSus is awaited inside the try, mkdirBusy stays true until
                                // the new directory has loaded.
                                api.requestVoid(Endpoints.machineMkdir(serverId, newPath))
                                mkdirOpen = false
                                mkdirError = null
                                // 创建成功后直接加载新目录。
                                loadDirSus(newPath)
                            } catch (e: ApiError) {
                                // Server errors show their own message. Any other exception shows
                                // a generic prompt, and the dialog stays open so the user can
                                // retry.
                                mkdirError = e.message
                            } catch (_: Exception) {
                                mkdirError = "创建失败,请重试"
                            } finally {
                                // Runs whether the create succeeded or failed. A failed follow-up
                                // load sets the browse error, not mkdirError, because loadDirSus
                                // catches its own exceptions.
                                mkdirBusy = false
                            }
                        }
                    },
                ) {
                    Text(if (mkdirBusy) "创建中…" else "创建")
                }
            },
            dismissButton = {
                TextButton(enabled = !mkdirBusy, onClick = { mkdirOpen = false }) {
                    Text("取消")
                }
            },
        )
    }
}

/**
 * Loads one directory into the given states and returns true only if this call's data was applied.
 * It returns false if the call failed or a newer call took over. It clears the error before
 * requesting.
 */
internal suspend fun loadDirSus(
    api: ApiClient,
    serverId: String,
    dirSeq: MutableState<Int>,
    dirLoading: MutableState<Boolean>,
    dirError: MutableState<String?>,
    listingState: MutableState<MachineDirListing?>,
    manualPath: MutableState<String>,
    path: String?,
): Boolean {
    var loadSeq by dirSeq
    var loading by dirLoading
    var error by dirError
    var listing by listingState
    var typed by manualPath
    // Example: call A takes seq 1 and call B takes seq 2. When A returns late, 1 != 2, so its data
    // and error are dropped and it returns false.
    val seq = ++loadSeq
    loading = true
    error = null
    return try {
        val data = api.request(
            Endpoints.machineDir(serverId, path),
            MachineDirListing.serializer(),
        )
        if (seq == loadSeq) {
            listing = data
            // The text field is refilled with the server's path, so a user who typed a relative or
            // differently written path then sees the path that is actually displayed.
            typed = data.path
        }
        seq == loadSeq
    } catch (e: ApiError) {
        if (seq == loadSeq) error = e.message
        false
    } catch (_: Exception) {
        if (seq == loadSeq) error = "读取目录失败,请重试"
        false
    } finally {
        // Only the newest call clears loading. An older call that finishes late cannot turn off
        // the spinner while a newer request is still pending.
        if (seq == loadSeq) loading = false
    }
}

/**
 * Fire-and-forget wrapper: it launches loadDirSus in the given scope and ignores the Boolean
 * result.
 */
internal fun loadDir(
    scope: CoroutineScope,
    api: ApiClient,
    serverId: String,
    dirSeq: MutableState<Int>,
    dirLoading: MutableState<Boolean>,
    dirError: MutableState<String?>,
    listing: MutableState<MachineDirListing?>,
    manualPath: MutableState<String>,
    path: String?,
) { scope.launch { loadDirSus(api, serverId, dirSeq, dirLoading, dirError, listing, manualPath, path) } }
