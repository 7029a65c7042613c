/*
 * Runs a two-step dialog that adds an AI employee on a remote machine. The machine list is fetched
 * when the dialog opens; picking a machine moves the dialog to that machine's working directories,
 * and each change of machine or working directory reloads the one-level folder listing under it.
 * All dialog state lives in remembered Compose states, and several MutableState holders, not plain
 * values, are passed to top-level helpers so they can write back into the dialog. Two effects
 * keyed on the selected machine keep workdir inside its workDirs and clear the chosen folder, and
 * a generation counter drops folder replies that arrive after a newer request. While creating is
 * true, most controls and dismissal are disabled.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.CreatableMachine
import com.veldetec.autodev.model.CreatableServersResponse
import com.veldetec.autodev.model.MachineDirListing
import com.veldetec.autodev.model.sanitizeProjectDirName
import com.veldetec.autodev.model.compactPath
import com.veldetec.autodev.model.joinMachinePath
import com.veldetec.autodev.net.ApiError
import com.veldetec.autodev.net.Endpoints
import com.veldetec.autodev.ui.theme.LocalExtraColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 新建 AI 员工对话框:先选电脑,再在工作目录下输入名称新建,或点选已有文件夹直接接入。 */
@Composable
fun NewProjectDialog(
    env: AppEnvironment,
    onDismiss: () -> Unit,
    onCreated: (name: String?) -> Unit,
) {
    // Coroutines launched in this scope are cancelled when the dialog leaves composition, so a
    // late response cannot write into a dismissed dialog.
    val scope = rememberCoroutineScope()
    // 远程电脑清单 + 当前选中电脑 + 工作目录
    val machinesState = remember { mutableStateOf<List<CreatableMachine>?>(null) }
    // Each holder is kept beside its delegated var because helpers such as loadMachines,
    // pickMachine and toggleFolder take the holder and write through it.
    var machines by machinesState
    val machinesErrorState = remember { mutableStateOf<String?>(null) }
    val machinesError by machinesErrorState
    val selectedMachineState = remember { mutableStateOf<CreatableMachine?>(null) }
    var selectedMachine by selectedMachineState
    // An empty workdir means no root is chosen: the path preview then shows a dash and the confirm
    // button stays disabled.
    val workdirState = remember { mutableStateOf("") }   // 父目录
    var workdir by workdirState
    val newNameState = remember { mutableStateOf("") }   // AI 员工名称
    var newName by newNameState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    // 父目录下一级文件夹列表
    var folders by remember { mutableStateOf<List<String>>(emptyList()) }
    var foldersLoading by remember { mutableStateOf(false) }
    var foldersError by remember { mutableStateOf<String?>(null) }   // 列举失败原因,提供重试
    var foldersTruncated by remember { mutableStateOf(false) }       // 目录超量,仅显示回传的首批
    val selectedDirState = remember { mutableStateOf<String?>(null) }    // 点选已有文件夹 = 直接接入
    var selectedDir by selectedDirState
    // 竞态闸门:父目录连续快速切换时,丢弃旧请求的结果
    var foldersGen by remember { mutableStateOf(0) }
    val createErrorState = remember { mutableStateOf<String?>(null) }
    var createError by createErrorState
    var showWorkdirSetup by remember { mutableStateOf(false) }
    var showDirBrowser by remember { mutableStateOf(false) }

    // Lists the direct subfolders of dir on the given machine and fills folders, foldersTruncated
    // and foldersError, guarded by foldersGen.
    fun loadFolders(machine: CreatableMachine, dir: String) {
        // 列 dir 的一级子目录
        val myGen = ++foldersGen
        scope.launch {
            foldersLoading = true
            foldersError = null
            try {
                val listing = env.auth.api.request(
                    Endpoints.machineDir(machine.id, dir),
                    MachineDirListing.serializer(),
                )
                // Checked after the request returns, because a newer call may have incremented
                // foldersGen while this one was waiting.
                if (myGen != foldersGen) return@launch
                // Only entries whose type is "dir" are kept, and only their names; files in the
                // directory never appear in the list.
                folders = listing.entries.filter { it.type == "dir" }.map { it.name }
                foldersTruncated = listing.truncated
            } catch (e: ApiError) {
                // The same gate applies on failure, so a stale error cannot wipe a newer,
                // successful listing.
                if (myGen != foldersGen) return@launch
                folders = emptyList()
                foldersTruncated = false
                foldersError = e.message
            } catch (e: Exception) {
                // Non-API failures get a fixed message, while ApiError above shows the server's
                // own message.
                if (myGen != foldersGen) return@launch
                folders = emptyList()
                foldersTruncated = false
                foldersError = "文件夹列表加载失败"
            } finally {
                // Only the newest request clears the spinner; otherwise an older request finishing
                // first would hide it while the newer one is still loading.
                if (myGen == foldersGen) foldersLoading = false
            }
        }
    }

    // 父目录切换:重置已选文件夹(旧目录下的同名文件夹不能串入新父目录)后重拉
    LaunchedEffect(selectedMachine?.id, workdir) {
        // Cleared on every change of machine id or workdir, including a change of machine with no
        // folder request, so a folder name picked under one root is never joined onto another.
        selectedDir = null
        // With no machine selected, nothing is loaded.
        val m = selectedMachine ?: return@LaunchedEffect
        if (workdir.isNotEmpty()) loadFolders(m, workdir)
    }
    // 首次:拉电脑清单
    LaunchedEffect(Unit) { loadMachines(scope, env, machinesState, machinesErrorState) }
    // 电脑或其工作目录列表变化时校正 workdir
    LaunchedEffect(selectedMachine?.id, selectedMachine?.workDirs) {
        // Also keyed on workDirs, so saving a new directory list for the same machine reruns this
        // correction.
        val m = selectedMachine ?: return@LaunchedEffect
        // workdir 已是合法根目录之一就保留,否则回默认(记忆的上次 → 第一条)
        if (!m.workDirs.contains(workdir)) {
            // Example: with workDirs ["/a", "/b"] and a remembered "/b", workdir becomes "/b"; if
            // the remembered value is "/c", it becomes "/a"; with an empty list, it becomes "".
            workdir = defaultWorkdir(env, m.id, m.workDirs)
        }
    }
    // Copied to a local val because a delegated var cannot be smart-cast; this lets the lambdas
    // below use it as non-null after the null checks.
    val curMachine = selectedMachine

    // The body has three branches: no machine yet shows the machine list, a machine with no
    // workDirs shows setup guidance, and otherwise the name field and folder picker are shown.
    AlertDialog(
        onDismissRequest = { if (!creating) onDismiss() },
        title = { Text(if (curMachine == null) "选择电脑" else "新建 AI 员工") },
        text = {
            if (curMachine == null) {
                // 未选电脑:电脑选择清单
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "只需输入 AI 员工名称,AI 员工会创建在电脑的工作目录之下;离线电脑需先开机联网",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // An error takes precedence over the spinner, since a failed load leaves
                    // machines null as well.
                    if (machinesError != null) {
                        Text(
                            machinesError ?: "",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Retrying runs through the same state holders that the first load used.
                        TextButton(onClick = LoadMachinesAction(scope, env, machinesState, machinesErrorState)) { Text("重试") }
                    } else if (machines == null) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            CircularProgressIndicator(Modifier.size(24.dp))
                        }
                    } else {
                        // machines is non-null in this branch; the elvis only satisfies the type.
                        val list = machines ?: emptyList()
                        if (list.isEmpty()) {
                            Text(
                                "暂无可建 AI 员工的电脑\n个人电脑:电脑上运行 autodev,到 设置 → 电脑 输码接入后即可远程新建",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            // Height is capped so a long machine list scrolls inside the dialog
                            // instead of pushing the buttons off screen.
                            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                                val itemContent = MachineItemContent(list, env, selectedMachineState, workdirState)
                                // Rows are keyed by machine id, so they keep their identity when
                                // the list is replaced.
                                items(list.size, key = { list[it].id }) { itemContent(this, it) }
                            }
                        }
                    }
                }
            } else if (curMachine.workDirs.isEmpty()) {
                // 未配置工作目录:引导设置(离线时提示先开机联网)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(curMachine.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Outlined.Folder, contentDescription = null,
                            modifier = Modifier.size(24.dp), tint = LocalExtraColors.current.warning)
                        Text("这台电脑还没配置工作目录")
                        Text(
                            "AI 员工会创建在工作目录之下;设置好工作目录即可只用名称创建 AI 员工",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                        // Disabled while the machine is offline, matching the notice shown below
                        // it.
                        TextButton(
                            onClick = { showWorkdirSetup = true },
                            enabled = curMachine.online && !creating,
                        ) { Text("添加工作目录") }
                        if (!curMachine.online) {
                            Text(
                                "电脑离线,开机联网后再配置",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            } else {
                // 已有工作目录:输入名称新建,或点选已有文件夹接入
                val newFolderName = sanitizeProjectDirName(newName)
                // Snapshot of the chosen folder used by both the preview label and the target
                // path, so both read the same value in this composition.
                val chosenDir = selectedDir
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The 40-character cap cuts any longer input; for example, a pasted
                    // 50-character name keeps its first 40 characters.
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it.take(40) },
                        enabled = !creating,
                        placeholder = { Text("AI 员工名称") },
                        singleLine = true,
                    )
                    Text("工作目录", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    // Tapping a root sets workdir, which triggers the effect that clears the
                    // chosen folder and reloads the listing.
                    for (dir in curMachine.workDirs) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !creating) {
                                    workdir = dir
                                }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the whole row's clickable is the only tap target,
                            // and the radio button simply reflects workdir.
                            RadioButton(selected = workdir == dir, onClick = null)
                            Text(
                                compactPath(dir),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                            )
                        }
                    }
                    TextButton(
                        onClick = { showDirBrowser = true },
                        enabled = curMachine.online && !creating,
                    ) { Text("添加工作目录") }
                    Text("已有文件夹(点选直接接入)", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    // 父目录下的文件夹(点选 = 直接接入)
                    if (foldersLoading) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            CircularProgressIndicator(Modifier.size(20.dp))
                        }
                    } else if (foldersError != null) {
                        Column {
                            Text(
                                "${foldersError}(不影响输入名称新建)",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Retry uses the current workdir and goes through loadFolders, so it
                            // also advances the generation and supersedes any pending request.
                            TextButton(onClick = { loadFolders(curMachine, workdir) }) {
                                Text("重试")
                            }
                        }
                    } else if (folders.isEmpty()) {
                        Text("该目录下暂无文件夹,输入名称将新建文件夹",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        LazyColumn(Modifier.heightIn(max = 180.dp)) {
                            // Rows are keyed by folder name; tapping runs the toggle, which
                            // selects the folder, deselects it on a second tap, or does nothing
                            // while creating.
                            items(folders, key = { it }) { dirName ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = !creating, onClick = ToggleFolderAction(dirName, creatingState, selectedDirState, newNameState))
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    RadioButton(selected = selectedDir == dirName, onClick = null)
                                    Text(
                                        dirName,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                                    )
                                }
                            }
                            // The truncation note is appended as the last lazy item, so it appears
                            // after the partial list.
                            if (foldersTruncated) {
                                item {
                                    Text(
                                        "文件夹较多,仅显示部分;目录太大请选已有文件夹或输入名称",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                    // 将使用的目录完整路径预览
                    Text(
                        if (chosenDir == null) "将创建目录:" else "将使用目录:",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A chosen folder takes priority over the typed name. With no folder chosen
                    // and a name that sanitizes to empty, a dash is shown instead of a path, which
                    // matches the confirm button staying disabled.
                    val targetPath = when {
                        workdir.isEmpty() -> "—"
                        chosenDir != null -> joinMachinePath(workdir, chosenDir)
                        newFolderName.isEmpty() -> "—"
                        else -> joinMachinePath(workdir, newFolderName)
                    }
                    Text(
                        compactPath(targetPath),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    )
                    // Set through createErrorState, which is handed to the create and save-workdir
                    // coroutines below.
                    createError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            if (curMachine != null && curMachine.workDirs.isNotEmpty()) {
                // Recomputed here because the value computed in the text slot is local to that
                // lambda.
                val newFolderName = sanitizeProjectDirName(newName)
                TextButton(
                    onClick = {
                        creating = true
                        createError = null
                        scope.launch {
                            // Receives the state holders instead of values, so it works with the
                            // dialog's current name, workdir and folder and can write creating and
                            // createError.
                            createProject(env, curMachine, onCreated, newNameState, workdirState, selectedDirState, creatingState, createErrorState)
                        }
                    },
                    // 已选根目录 + (已点选文件夹时名称非空白,否则规整后的新名称非空)
                    enabled = workdir.isNotEmpty() &&
                        (if (selectedDir != null) newName.isNotBlank() else newFolderName.isNotEmpty()) &&
                        !creating,
                ) {
                    Text(
                        when {
                            creating -> "创建中…"
                            // The label follows the same rule as the target path: a chosen folder
                            // means connecting an existing directory rather than creating one.
                            selectedDir != null -> "接入文件夹"
                            else -> "创建 AI 员工"
                        },
                    )
                }
            }
        },
        dismissButton = {
            if (curMachine != null) {
                // Going back clears only the machine; the effects then return early, and workdir
                // and the typed name keep their values until a machine is picked again.
                TextButton(onClick = { selectedMachine = null }, enabled = !creating) { Text("返回") }
                Spacer(Modifier.width(4.dp))
            }
            TextButton(onClick = onDismiss, enabled = !creating) { Text("取消") }
        },
    )

    // Shown only while a machine is selected; the save callback patches both the list and the
    // selection.
    if (showWorkdirSetup && curMachine != null) {
        WorkdirSetupDialog(
            env,
            curMachine.id,
            curMachine.name,
            curMachine.online,
            curMachine.workDirs,
            { dirs ->
                // 保存后同步电脑清单与当前选中电脑的工作目录
                machines = (machines ?: emptyList()).map {
                    // The list entry is updated too, so returning to the machine list and
                    // re-picking this machine shows the saved directories.
                    if (it.id == curMachine.id) it.copy(workDirs = dirs) else it
                }
                // Only when the selection is still this machine. The copy changes workDirs, which
                // reruns the correction effect.
                if (selectedMachine?.id == curMachine.id) {
                    selectedMachine = curMachine.copy(workDirs = dirs)
                }
            },
            { showWorkdirSetup = false },
        )
    }

    // The chosen path is saved in a coroutine so the browser can close immediately.
    if (showDirBrowser && curMachine != null) {
        MachineDirBrowserDialog(
            env.auth.api,
            curMachine.id,
            "添加工作目录",
            { path ->
                showDirBrowser = false
                scope.launch {
                    // 新目录存入该电脑的工作目录列表后自动选用。workdir is set after the machine
                    // copy already contains path, so the correction effect keeps it instead of
                    // falling back. The workdir change also triggers the folder listing.
                    saveWorkdir(curMachine, path, env, workdirState, createErrorState, machinesState, selectedMachineState)
                }
            },
            { showDirBrowser = false },
            "设为工作目录",
            hint = "可选电脑上的已有目录,也可先「新建文件夹」建新目录;添加后自动选用",
        )
    }
}

/**
 * Fetches the machines that can host a new AI employee into the given holders; the caller's scope
 * owns the coroutine.
 */
internal fun loadMachines(
    scope: CoroutineScope,
    env: AppEnvironment,
    machinesState: MutableState<List<CreatableMachine>?>,
    machinesErrorState: MutableState<String?>,
) {
    var machines by machinesState
    var machinesError by machinesErrorState
    scope.launch {
        // Resetting to null brings the spinner back, and clearing the error hides the retry button
        // during a retry.
        machines = null
        machinesError = null
        try {
            val resp = env.auth.api.request(
                Endpoints.creatableServers(),
                CreatableServersResponse.serializer(),
            )
            // On success the error stays null, so the list branch is rendered.
            machines = resp.servers
        } catch (e: ApiError) {
            machinesError = e.message
        } catch (e: Exception) {
            // Non-API failures get a generic network message; ApiError shows the server's message.
            machinesError = "网络错误,请重试"
        }
    }
}

// 点选已有文件夹:再点一次取消;选中时用文件夹名填入名称框
internal fun toggleFolder(
    submitting: MutableState<Boolean>,
    selectedDirState: MutableState<String?>,
    nameState: MutableState<String>,
    dir: String,
) {
    // Selecting an existing folder; a repeated tap deselects it, and nothing happens while a
    // create request is running.
    val creating by submitting
    var selectedDir by selectedDirState
    var newName by nameState
    // Ignored while creating, so the selection cannot change under an in-flight request.
    if (creating) return
    if (selectedDir == dir) {
        // Deselecting leaves the name field as it is, so the folder name stays as the typed name.
        selectedDir = null
        return
    }
    // Selecting a different folder replaces the previous one, and the name field is overwritten
    // below.
    selectedDir = dir
    // Trimmed to 40 characters, the same limit the name field enforces.
    newName = dir.take(40)
}

/** 默认工作目录:记忆的上次(该电脑)→ 第一条,未选过/列表刷新后记忆目录已不在则回退。 */
internal fun defaultWorkdir(env: AppEnvironment, machineId: String, workDirs: List<String>): String {
    // The remembered value is stored per machine id, so each machine can default to a different
    // root.
    val remembered = env.prefs.newProjectLastWorkdir(machineId)
    // Used only if it is still one of the machine's roots; a root removed since the last visit
    // falls through to the first entry.
    if (remembered != null && workDirs.contains(remembered)) return remembered
    // An empty string means the machine has no roots, which the dialog treats as no workdir
    // chosen.
    return workDirs.firstOrNull() ?: ""
}

/** 新选电脑 = 同时把工作目录重置为该电脑的默认目录。 */
internal fun pickMachine(
    machine: MutableState<CreatableMachine?>,
    env: AppEnvironment,
    workdir: MutableState<String>,
    mc: CreatableMachine,
) {
    // Machine and workdir are set together, so by the time the correction effect runs, workdir is
    // already one of this machine's roots.
    machine.value = mc
    workdir.value = defaultWorkdir(env, mc.id, mc.workDirs)
}
