/*
 * Lets the user view, add and remove the working directories set up on one machine, and walks a
 * freshly paired machine into that setup. WorkdirSetupDialog keeps the directory list, a busy flag
 * and an error message in remembered state. Adding goes through MachineDirBrowserDialog and then
 * saveWorkdirs, which persists the whole new list via env.projects and writes the result back into
 * that same state. PairingWorkdirGuideDialog polls the machine detail until it reports online,
 * then shows WorkdirSetupDialog with the fetched directories, or a timeout notice if polling runs
 * out. While a save runs, the busy flag disables the add, delete and close controls.
 */
package com.veldetec.autodev.ui.projects

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.MachineInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 配置电脑上工作目录列表的对话框。未配置任何工作目录时电脑无法创建 AI 员工。
 */
@Composable
fun WorkdirSetupDialog(
    env: AppEnvironment,
    machineId: String,
    machineName: String,
    online: Boolean,
    initialDirs: List<String>,
    onDirsChanged: (List<String>) -> Unit,
    onDismiss: () -> Unit,
    /** 标题下方说明文案；null 用默认说明（电脑离线提示由 online 控制）。 */
    hint: String? = null,
    /** 取消按钮文案（默认"关闭"；配对流程里可改成"跳过"）。 */
    cancelLabel: String = "关闭",
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember has no key, so initialDirs is read only on the first composition; later values
    // passed in are ignored.
    val dirsState = remember { mutableStateOf(initialDirs) }
    val dirs by dirsState
    // Busy and error are kept as MutableState holders, not only as delegated locals, so
    // saveWorkdirs and the delete handler can write them from outside this composable.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    var adding by remember { mutableStateOf(false) }

    // Tapping outside or pressing back does nothing while busy is true, so the dialog cannot close
    // in the middle of a save.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (machineName.isEmpty()) "设置工作目录" else "设置工作目录 · $machineName") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    hint ?: "这台电脑上的 AI 员工一律创建在所选工作目录之下;未配置工作目录时不能创建 AI 员工",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (dirs.isEmpty()) {
                    Text(
                        "尚未配置工作目录",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // 懒加载列表;键用路径字符串(路径唯一)。
                    LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                        // Each path string is its item key, and LazyColumn needs keys to be
                        // unique; the duplicate check when adding keeps a picked path from
                        // appearing twice.
                        items(dirs, key = { it }) { dir ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(
                                    dir,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // The remove handler gets the same state holders, scope, machine
                                // id and callback that saveWorkdirs takes, and it is disabled
                                // while a save is running.
                                TextButton(
                                    onClick = WorkdirRemoveAction(dirsState, dir, scope, env, machineId, onDirsChanged, busyState, errorState),
                                    enabled = !busy,
                                ) { Text("删除") }
                            }
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Adding is offered only while the machine is online and no save is running;
                    // the offline note below accounts for the disabled button.
                    TextButton(onClick = { adding = true }, enabled = online && !busy) {
                        Text("+ 添加工作目录")
                    }
                    if (busy) CircularProgressIndicator(modifier = Modifier.size(16.dp))
                }
                if (!online) {
                    Text(
                        "电脑离线,开机联网后再添加工作目录",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Shows the message from the last failed save; saveWorkdirs clears it when the
                // next save starts.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(cancelLabel) } },
    )

    // The browser is composed only while adding is true, and both onPick and onDismiss reset the
    // flag, which closes it.
    if (adding) {
        // 添加工作目录:浏览电脑目录;已在列表里的目录不重复添加。
        MachineDirBrowserDialog(
            api = env.auth.api,
            serverId = machineId,
            title = "添加工作目录",
            onPick = { path ->
                adding = false
                if (path in dirs) {
                    // The check runs against the current list: with dirs ["/a", "/b"], picking
                    // "/b" only shows this toast, while picking "/c" saves ["/a", "/b", "/c"].
                    Toast.makeText(context, "该目录已在工作目录列表中", Toast.LENGTH_SHORT).show()
                } else {
                    saveWorkdirs(scope, env, machineId, onDirsChanged, busyState, errorState, dirsState, dirs + path)
                }
            },
            onDismiss = { adding = false },
            pickLabel = "设为工作目录",
        )
    }
}

/**
 * Sends the complete next list, not just the added or removed entry, and reports the outcome only
 * through the passed state holders and onDirsChanged.
 */
internal fun saveWorkdirs(
    scope: CoroutineScope,
    env: AppEnvironment,
    machineId: String,
    onDirsChanged: (List<String>) -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    dirsState: MutableState<List<String>>,
    next: List<String>,
) {
    var busy by busyState
    var error by errorState
    var dirs by dirsState
    // The coroutine runs in the caller's scope, so the request and the state writes belong to that
    // composable's lifetime.
    scope.launch {
        busy = true
        error = null
        // On a non-null err the message is shown and dirs keeps its old value; otherwise the
        // returned list becomes dirs, falling back to next when saved is null, and is handed to
        // onDirsChanged.
        val (saved, err) = env.projects.saveWorkdirs(machineId, next)
        // busy is cleared before the result is applied, for both success and failure.
        busy = false
        if (err != null) error = err else {
            dirs = saved ?: next
            onDirsChanged(dirs)
        }
    }
}

/**
 * 扫码配对后引导新加入的电脑配置工作目录：轮询电脑在线状态，拿到后展示
 * [WorkdirSetupDialog]，20 次仍未等到在线则提示超时。
 */
@Composable
fun PairingWorkdirGuideDialog(
    env: AppEnvironment,
    machineId: String,
    onDone: () -> Unit,
) {
    var machine by remember { mutableStateOf<MachineInfo?>(null) }
    var timedOut by remember { mutableStateOf(false) }

    // Keyed on machineId, so a different id restarts polling; leaving the composition cancels it.
    LaunchedEffect(machineId) {
        // 最多 20 次获取电脑在线状态，每次间隔 1 秒。
        repeat(20) {
            // Only the first element of the returned pair is used, so a failed fetch counts the
            // same as an offline reply and leads to the next attempt.
            val info = env.projects.fetchServerDetail(machineId).first
            if (info != null && info.online) {
                machine = info
                // Polling stops at the first online reply, and the setup dialog then replaces the
                // waiting dialog.
                return@LaunchedEffect
            }
            // The wait comes only between attempts: 20 fetches with 19 one-second pauses, so the
            // timeout shows after about 19 seconds plus fetch time.
            if (it < 19) delay(1000)
        }
        // Reached only when none of the 20 attempts reported the machine online.
        timedOut = true
    }

    val info = machine
    if (info != null) {
        // online is fixed to true because the machine has just replied online. A null name becomes
        // "", which gives the title without a suffix. Null workDirs become an empty list, which
        // shows the "not configured" text.
        WorkdirSetupDialog(
            env = env,
            machineId = machineId,
            machineName = info.name ?: "",
            online = true,
            initialDirs = info.workDirs ?: emptyList(),
            onDirsChanged = { },
            onDismiss = onDone,
            hint = "未配置工作目录时不能在这台电脑上创建 AI 员工",
            cancelLabel = "跳过",
        )
    } else {
        // Shown while polling and after a timeout; both dismissing and the button call onDone,
        // even while polling is still running.
        AlertDialog(
            onDismissRequest = onDone,
            title = { Text("配置工作目录") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (timedOut) {
                        Text(
                            "电脑连接超时,可稍后在新建 AI 员工时配置工作目录",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            "未配置工作目录时不能在这台电脑上创建 AI 员工",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                        )
                    } else {
                        CircularProgressIndicator()
                        Text(
                            "正在等待电脑连接…(通常几秒)",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = onDone) { Text("设置工作目录") } },
        )
    }
}
