/*
 * Shows a dialog for one project that lists its apps and lets the user mount or unmount each app's
 * capabilities. The dialog keeps three states: the loaded app list (null while loading), an error
 * message, and the id of the capability whose change is in flight. It passes these MutableState
 * holders themselves to the load and toggle functions so their coroutines can write results back.
 * Loading starts once when the dialog opens. A toggle flips the switch locally, calls the server,
 * then refetches the list, or reverts the switch if the call fails. AppMountGroup and
 * CapabilityRow only render rows and pass switch changes up.
 */
package com.veldetec.autodev.ui.projects

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.AppMountsApp
import com.veldetec.autodev.model.AppMountsCapability
import com.veldetec.autodev.model.Project
import com.veldetec.autodev.net.ApiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * 为本 AI 员工逐项开关已开通能力的上岗状态;上岗/撤岗在发送新消息后生效。
 */
@Composable
fun CapabilityMountsDialog(
    env: AppEnvironment, project: Project, onDismiss: () -> Unit
) {
    // This scope belongs to the dialog's composition, so the load and toggle coroutines are
    // cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Null means the list has not loaded yet and selects the spinner branch; an empty list means
    // it loaded with nothing to show.
    val appsState = remember { mutableStateOf<List<AppMountsApp>?>(null) }
    val apps by appsState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Holds the id of the single capability being saved; while it is set, every other toggle is
    // ignored.
    val busyIdState = remember { mutableStateOf<String?>(null) }
    val busyId by busyIdState

    // The Unit key runs the load once when the dialog enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { capabilityMountsDialogLoad(scope, env, project, errorState, appsState) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("安排岗位 · ${project.displayName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("能力上岗 = 本 AI 员工启用该能力的一束东西(会话工具、提示词、工作区挂件);不上岗则一并没有。上岗/撤岗发送新消息后生效。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Reads the delegated states into locals so the null checks below smart-cast.
                val err = error; val list = apps
                // The error is checked before the null list because a failed first load leaves the
                // list null; otherwise the spinner would show forever instead of the retry button.
                when {
                    err != null -> { Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = LoadCapabilityMountsAction(scope, env, project, errorState, appsState)) { Text("重试") } }
                    list == null -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                        CircularProgressIndicator(Modifier.size(24.dp))
                    }
                    list.isEmpty() -> Text("暂无已开通的岗位。可先在网页端「岗位市场」开通后回来上岗。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    else -> LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        // Keying by appId keeps each item's identity when the whole list is
                        // replaced after a refresh.
                        items(list, key = { it.appId }) { app ->
                            AppMountGroup(app, busyId, ToggleCapabilityHandler(app, scope, busyIdState, appsState, env, project, context))
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/**
 * Clears the error, then fetches the project's apps in the given scope. An ApiError shows its own
 * message and any other exception shows a generic one. It never resets appsState, so after a
 * failed first load a retry leaves the list null and brings back the spinner.
 */
internal fun capabilityMountsDialogLoad(
    scope: CoroutineScope,
    env: AppEnvironment,
    project: Project,
    errorState: MutableState<String?>,
    appsState: MutableState<List<AppMountsApp>?>,
) {
    var error by errorState
    var apps by appsState
    scope.launch {
        error = null
        try { apps = env.auth.api.appMounts(project.id).apps }
        catch (e: ApiError) { error = e.message }
        catch (_: Exception) { error = "加载失败,请重试" }
    }
}

/**
 * Saves one capability's mount state with an optimistic update. The switch flips at once, and the
 * server result then either confirms it with a toast and a fresh reload, or restores the old value
 * with an error toast. busyId is cleared in finally on every path, which re-enables the switch.
 */
internal fun capabilityMountsDialogToggle(
    scope: CoroutineScope,
    busyIdState: MutableState<String?>,
    appsState: MutableState<List<AppMountsApp>?>,
    env: AppEnvironment,
    project: Project,
    context: Context,
    appName: String,
    c: AppMountsCapability,
    on: Boolean,
) {
    var busyId by busyIdState
    var apps by appsState
    // Builds a new list instead of mutating, so Compose sees a changed value; if apps is still
    // null, nothing is updated.
    fun setMounted(capId: String, on: Boolean) {
        apps = (apps ?: emptyList()).map { app ->
            app.copy(capabilities = app.capabilities.map { if (it.id == capId) it.copy(mounted = on) else it })
        }
    }

    // A second toggle while one is pending is dropped, even though only the busy switch is
    // disabled.
    if (busyId != null) return
    busyId = c.id
    // The switch shows the new state before the request finishes.
    setMounted(c.id, on) // 乐观
    scope.launch {
        try {
            env.auth.api.setAppMount(project.id, c.id, on)
            Toast.makeText(context, "已${if (on) "上岗" else "撤岗"}「$appName·${c.title}」,发送新消息后生效", Toast.LENGTH_SHORT).show()
            // A failed reload is ignored, so the local optimistic value stays after a successful
            // save.
            runCatching { apps = env.auth.api.appMounts(project.id).apps } // 对齐权威数据
        } catch (e: ApiError) {
            // Writing !on restores the value the switch had before the user changed it.
            setMounted(c.id, !on); Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            setMounted(c.id, !on); Toast.makeText(context, "操作失败,请重试", Toast.LENGTH_SHORT).show()
        } finally { busyId = null }
    }
}

/**
 * Draws one app header with its icon, name, optional enterprise tag and description, then its
 * capabilities indented beside a thin vertical bar.
 */
@Composable
internal fun AppMountGroup(app: AppMountsApp, busyId: String?, onToggle: (AppMountsCapability, Boolean) -> Unit) {
    Column {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty icon string falls back to a puzzle emoji.
            Text(text = app.icon.ifEmpty { "🧩" }, fontSize = 18.sp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(app.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The tag appears only when admin equals exactly "enterprise".
                    if (app.admin == "enterprise") MiniTag("企业岗位", MaterialTheme.colorScheme.primary)
                }
                if (app.description.isNotEmpty()) Text(app.description,
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // IntrinsicSize.Min sizes this row to its content, so the 2dp Box with fillMaxHeight runs
        // the full height of the capability list.
        Row(modifier = Modifier.padding(top = 4.dp).height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.width(8.dp))
            Box(Modifier.width(2.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant))
            Column(modifier = Modifier.padding(start = 8.dp)) {
                // A switch is enabled only if canMount is true and it is not the capability
                // currently being saved.
                app.capabilities.forEach { c ->
                    CapabilityRow(c, enabled = c.canMount && busyId != c.id, onToggle = onToggle)
                }
            }
        }
    }
}

@Composable
private fun CapabilityRow(c: AppMountsCapability, enabled: Boolean, onToggle: (AppMountsCapability, Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only level "manage" gets the primary colour and the manage label; any other value,
        // including empty, shows as use.
        val manage = c.level == "manage"
        MiniTag(if (manage) "管理" else "使用", if (manage) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(c.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // This list only decides whether the subtitle row is drawn; each label is shown only
            // when it is non-empty.
            val sub = buildList {
                if (c.permitsLabel.isNotEmpty()) add(c.permitsLabel)
                if (c.projectPagesLabel.isNotEmpty()) add("挂件:${c.projectPagesLabel}")
            }
            if (sub.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (c.permitsLabel.isNotEmpty()) MiniTag(c.permitsLabel, MaterialTheme.colorScheme.onSurfaceVariant)
                if (c.projectPagesLabel.isNotEmpty()) Text(
                    "挂件:${c.projectPagesLabel}", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The switch shows c.mounted and changes only when onToggle updates appsState, so a
        // dropped toggle leaves it unchanged.
        Switch(checked = c.mounted, onCheckedChange = { onToggle(c, it) }, enabled = enabled)
    }
}

/**
 * Draws a small pill label: RoundedCornerShape(50) is 50 percent rounding, and the background is
 * the text colour at 12 percent alpha.
 */
@Composable
private fun MiniTag(text: String, color: Color) {
    Text(text = text,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium)
}
