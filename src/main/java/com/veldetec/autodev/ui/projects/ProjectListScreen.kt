/*
 * Shows the home list of AI employees. It collects projects, the loading flag, the user and notice
 * entries from env, then narrows the list by the chosen machine and the search text before showing
 * the rows in a LazyColumn. Each dialog below appears while its remembered state is set and closes
 * when that state is cleared. The manage dialog only hands off to the rename, mounts, delete,
 * unbind or leave states, and delete can lead to a second confirmation. Network work runs in the
 * screen's coroutine scope through the action helpers, each given loadError, the state behind the
 * shared alert. A LaunchedEffect refreshes once, then polls every 5 seconds while the screen stays
 * composed.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.FormatHelpers
import com.veldetec.autodev.model.Project
import com.veldetec.autodev.model.ProjectStatusMeta
import com.veldetec.autodev.ui.shared.BreathingDot
import com.veldetec.autodev.ui.theme.LocalExtraColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 首页:AI 员工列表。搜索(名称/备注/电脑)、按电脑筛选、每个 AI 员工的会话通知角标;
 * 右上角新建 AI 员工或连接电脑;行尾 ⋮ 管理(重命名、岗位、删除、移除、解绑电脑)。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectListScreen(
    env: AppEnvironment,
    onOpenSettings: () -> Unit,
    onOpenWorkspace: (String) -> Unit,
    onOpenIm: () -> Unit,
    onOpenNotebooks: () -> Unit,
) {
    // 固定文案与图标取自 ComposableSingletonsProjectListScreen
    with(ComposableSingletonsProjectListScreen) {
        // Both flows are collected as Compose state, so each poll that changes the list or the
        // loading flag recomposes the screen and recomputes machines, filterId and shown below.
        val projects by env.projects.projects.collectAsState()
        val loading by env.projects.loading.collectAsState()
        val user by env.auth.user.collectAsState()
        // This stays as the State object rather than a delegated value, so it can be handed to
        // ProjectListItemContent as is and read there.
        val notices = env.notices.entries.collectAsState()
        val scope = rememberCoroutineScope()
        val listState = rememberLazyListState()
        // This is a MutableState object rather than a delegate so the action helpers can set it.
        // Any non-null value opens the alert further down, and dismissing it sets it back to null.
        val loadError = remember { mutableStateOf<String?>(null) }
        var query by remember { mutableStateOf("") }
        // Only filterId, which is checked against the current machines, is used for filtering.
        // This raw value can go stale.
        var machineFilter by remember { mutableStateOf<String?>(null) }   // serverId;null = 全部电脑
        var addMenuOpen by remember { mutableStateOf(false) }
        var showNewProject by remember { mutableStateOf(false) }
        // The connect dialog's state is held as MutableState objects because connectAction
        // receives them and updates them itself.
        val showConnect = remember { mutableStateOf(false) }
        val connectCode = remember { mutableStateOf("") }
        val connectBusy = remember { mutableStateOf(false) }
        val connectError = remember { mutableStateOf("") }
        // A non-null machine id shows PairingWorkdirGuideDialog, and that dialog's dismiss
        // callback clears the id again.
        val pairingMachineId = remember { mutableStateOf<String?>(null) }
        // This goes to ProjectListItemContent so a row's ⋮ button can open the manage dialog by
        // setting it.
        val pendingManage = remember { mutableStateOf<Project?>(null) }
        var mountsFor by remember { mutableStateOf<Project?>(null) }
        val pendingRename = remember { mutableStateOf<Project?>(null) }
        var renameText by remember { mutableStateOf("") }
        val renameBusy = remember { mutableStateOf(false) }
        var pendingDelete by remember { mutableStateOf<Project?>(null) }
        // This is set only from the first delete confirmation, and only when the project has
        // members.
        var pendingDeleteAgain by remember { mutableStateOf<Project?>(null) }
        var pendingLeave by remember { mutableStateOf<Project?>(null) }
        var pendingUnbind by remember { mutableStateOf<Project?>(null) }

        // 进入即刷新(RootNav 的通知跳转要等 loading 结束),之后每 5 秒静默轮询
        LaunchedEffect(Unit) {
            // The first refresh must finish before the loop starts, so polling never overlaps it.
            // The effect is keyed on Unit, so it runs once per entry into composition and is
            // cancelled at delay when the screen leaves.
            refreshAction(env, loadError)
            while (true) {
                // The wait comes before each poll, so the first poll happens 5 seconds after the
                // initial refresh returns.
                delay(5_000)
                env.projects.poll()
            }
        }

        // 电脑清单取自 AI 员工列表;筛选中的电脑消失(如已解绑)时回到全部电脑
        val machines = projects.distinctBy { it.serverId }.map { it.serverId to it.serverName }
        // If the chosen machine no longer appears, for example after an unbind, filterId becomes
        // null and every project shows. machineFilter keeps the old id until a chip or the clear
        // button resets it.
        val filterId = machineFilter?.takeIf { id -> machines.any { it.first == id } }
        // The query is trimmed once, so "  dev " searches for "dev".
        val q = query.trim()
        // The machine and text conditions are combined with AND. The text matches as a
        // case-insensitive substring of name, note or serverName, so "dev" matches "Dev box". An
        // empty query passes every project.
        val shown = projects.filter { p ->
            (filterId == null || p.serverId == filterId) &&
                (q.isEmpty() || listOf(p.name, p.note, p.serverName).any { it.contains(q, ignoreCase = true) })
        }

        // The Scaffold carries the top bar, with settings on the left, and notebooks, IM and the
        // add menu on the right.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = emptyTitle,
                    navigationIcon = { IconButton(onClick = onOpenSettings, content = settingsIcon) },
                    actions = {
                        IconButton(onClick = onOpenNotebooks, content = notebooksIcon)
                        // 内部 IM 只对企业账户开放(RootNav 也只为企业账户启动 IM)
                        if (user?.isEnterpriseAccount == true) {
                            // This is hidden while user is null and for non-enterprise accounts,
                            // because `== true` treats null as false.
                            IconButton(onClick = onOpenIm, content = messagesIcon)
                        }
                        Box {
                            // The Box anchors the dropdown to the add button. Choosing either item
                            // closes the menu before opening its dialog.
                            IconButton(onClick = { addMenuOpen = true }, content = addIcon)
                            DropdownMenu(expanded = addMenuOpen, onDismissRequest = { addMenuOpen = false }) {
                                DropdownMenuItem(
                                    text = newProjectText,
                                    leadingIcon = newProjectIcon,
                                    onClick = { addMenuOpen = false; showNewProject = true },
                                )
                                // The code and error are reset before the dialog opens, so a
                                // previous attempt's input and message never show again.
                                DropdownMenuItem(
                                    text = connectMachineText,
                                    leadingIcon = connectMachineIcon,
                                    onClick = {
                                        addMenuOpen = false
                                        connectCode.value = ""
                                        connectError.value = ""
                                        showConnect.value = true
                                    },
                                )
                            }
                        }
                    },
                )
            },
        ) { inner ->
            Column(Modifier.fillMaxSize().padding(inner)) {
                // Each keystroke updates query, which recomputes shown on the next composition.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    placeholder = searchHint,
                    leadingIcon = searchIcon,
                    trailingIcon = if (query.isEmpty()) null else {
                        { IconButton(onClick = { query = "" }, content = clearSearchIcon) }
                    },
                    singleLine = true,
                )
                // The chip row appears only when projects span two or more machines, since one
                // machine has nothing to filter.
                if (machines.size > 1) {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The "all" chip is selected whenever filterId is null, which includes the
                        // case where a stale filter was dropped above.
                        FilterChip(selected = filterId == null, onClick = { machineFilter = null }, label = allMachinesLabel)
                        machines.forEach { (id, name) ->
                            FilterChip(selected = filterId == id, onClick = { machineFilter = id }, label = { Text(name) })
                        }
                    }
                }
                // weight(1f) gives this box all the height left below the search field and chips,
                // so the centred placeholders sit in the middle of that space.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The order of these cases matters. The spinner shows only while the list is
                    // still empty and loading. After that comes the empty message. The
                    // clear-filter button shows only when projects exist but the query or machine
                    // filter hides all of them.
                    when {
                        projects.isEmpty() && loading -> CircularProgressIndicator()
                        projects.isEmpty() -> Text(
                            "暂无 AI 员工,点右上角 + 新建或连接电脑",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The button clears both the query and the machine filter at once, so the
                        // full list comes back in one tap.
                        shown.isEmpty() -> TextButton(
                            onClick = { query = ""; machineFilter = null },
                            content = clearFilterButton,
                        )
                        else -> {
                            // The row content is built from shown, an open callback, the notices
                            // state and pendingManage. openWorkspaceAction returns a function,
                            // which is called right away with the project passed in.
                            val itemContent = ProjectListItemContent(
                                shown, { openWorkspaceAction(onOpenWorkspace, it)() }, notices, pendingManage,
                            )
                            // listState is remembered at screen level and shared with the
                            // new-project callback, which scrolls it to the top.
                            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                                // Keying rows by project id keeps each row's state tied to its
                                // project when a poll reorders or filters the list.
                                items(
                                    shown.size,
                                    key = ProjectListKeyAt({ it.id }, shown),
                                    contentType = ProjectListContentTypeAt(ProjectListDefaultContentType, shown),
                                ) { index -> itemContent(this, index, currentComposer, 0) }
                            }
                        }
                    }
                }
            }
        }

        // This single alert shows messages that any action helper writes into loadError.
        loadError.value?.let { msg ->
            AlertDialog(
                onDismissRequest = { loadError.value = null },
                confirmButton = { TextButton(onClick = { loadError.value = null }, content = okButton) },
                title = hintTitle,
                text = { Text(msg) },
            )
        }

        // While connectBusy is true, the confirm button, cancel button and input are all disabled.
        if (showConnect.value) {
            // Outside taps and cancel are ignored while the code is being checked.
            AlertDialog(
                onDismissRequest = { if (!connectBusy.value) showConnect.value = false },
                confirmButton = {
                    TextButton(
                        onClick = connectAction(scope, connectCode, connectBusy, connectError, env, showConnect, pairingMachineId),
                        enabled = !connectBusy.value,
                    ) { Text(if (connectBusy.value) "连接中…" else "连接") }
                },
                dismissButton = {
                    TextButton(onClick = { showConnect.value = false }, enabled = !connectBusy.value, content = cancelConnectButton)
                },
                title = connectMachineTitle,
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = connectCode.value,
                            onValueChange = { connectCode.value = it.trim().take(8); connectError.value = "" },
                            label = pairingCodeLabel,
                            singleLine = true,
                            enabled = !connectBusy.value,
                            isError = connectError.value.isNotEmpty(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        // The error line and the field's isError both come from the same non-empty
                        // check, so they always show together.
                        if (connectError.value.isNotEmpty()) {
                            Text(connectError.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
            )
        }

        // 连接成功:等电脑上线后引导配置工作目录
        pairingMachineId.value?.let { machineId ->
            PairingWorkdirGuideDialog(env, machineId) { pairingMachineId.value = null }
        }

        // On success the dialog closes and the list scrolls to the top in the screen scope.
        if (showNewProject) {
            NewProjectDialog(
                env,
                onDismiss = { showNewProject = false },
                onCreated = {
                    showNewProject = false
                    scope.launch { scrollToTopAction(listState) }
                },
            )
        }

        // pendingUnbind is cleared before the launch, so the dialog closes at once. The captured p
        // is still passed to unbindDeviceAction.
        pendingUnbind?.let { p ->
            AlertDialog(
                onDismissRequest = { pendingUnbind = null },
                confirmButton = {
                    TextButton(
                        onClick = { pendingUnbind = null; scope.launch { unbindDeviceAction(env, p, loadError) } },
                        content = unbindButton,
                    )
                },
                dismissButton = { TextButton(onClick = { pendingUnbind = null }, content = cancelUnbindButton) },
                title = { Text("解绑电脑「${p.serverName}」?") },
                text = unbindWarningText,
            )
        }

        // 管理:可管理的 AI 员工可重命名、删除;共享来的只能移除自己的访问;个人电脑上的可解绑该电脑
        pendingManage.value?.let { p ->
            fun then(next: () -> Unit) { pendingManage.value = null; next() }
            // then() clears pendingManage before running the chosen step, so the manage dialog
            // closes and the next dialog opens in the same recomposition.
            AlertDialog(
                onDismissRequest = { pendingManage.value = null },
                confirmButton = emptyConfirmButton,
                dismissButton = { TextButton(onClick = { pendingManage.value = null }, content = cancelManageButton) },
                title = { Text(p.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                text = {
                    Column {
                        // Options depend on flags. Manageable projects offer rename and delete,
                        // and the others offer leave. Personal ones add unbind. Posts is always
                        // offered.
                        if (p.manageable) {
                            TextButton(
                                onClick = { then { renameText = p.displayName; pendingRename.value = p } },
                                content = renameButton,
                            )
                        }
                        TextButton(onClick = { then { mountsFor = p } }, content = postsButton)
                        if (p.manageable) {
                            TextButton(onClick = { then { pendingDelete = p } }, content = deleteProjectButton)
                        }
                        if (p.personal) {
                            TextButton(onClick = { then { pendingUnbind = p } }, content = unbindMachineButton)
                        }
                        if (!p.manageable) {
                            TextButton(onClick = { then { pendingLeave = p } }, content = leaveButton)
                        }
                    }
                },
            )
        }

        // renameBusy is set before the launch. This disables save and cancel and blocks outside
        // dismissal. renameProjectAction gets renameBusy and pendingRename to settle both. The
        // field caps the name at 40 characters, and the trimmed text is sent.
        pendingRename.value?.let { p ->
            AlertDialog(
                onDismissRequest = { if (!renameBusy.value) pendingRename.value = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            renameBusy.value = true
                            scope.launch { renameProjectAction(env, p, renameText.trim(), loadError, renameBusy, pendingRename) }
                        },
                        enabled = renameText.isNotBlank() && !renameBusy.value,
                    ) { Text(if (renameBusy.value) "保存中…" else "保存") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingRename.value = null }, enabled = !renameBusy.value, content = cancelRenameButton)
                },
                title = renameTitle,
                text = {
                    OutlinedTextField(
                        value = renameText,
                        onValueChange = { renameText = it.take(40) },
                        label = projectNameLabel,
                        singleLine = true,
                        enabled = !renameBusy.value,
                    )
                },
            )
        }

        // The first delete confirmation closes before acting. Projects with members go to the
        // second confirmation, and others are deleted right away.
        pendingDelete?.let { p ->
            AlertDialog(
                onDismissRequest = { pendingDelete = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingDelete = null
                            // 有成员时再确认一次
                            if (p.memberCount > 0) pendingDeleteAgain = p
                            else scope.launch { deleteServerProjectAction(env, p, loadError) }
                        },
                        content = deleteButton,
                    )
                },
                dismissButton = { TextButton(onClick = { pendingDelete = null }, content = cancelDeleteButton) },
                title = { Text("删除「${p.displayName}」?") },
                text = deleteWarningText,
            )
        }

        // Leaving is offered only for projects that are not manageable, and the dialog closes
        // before leaveProjectAction runs.
        pendingLeave?.let { p ->
            AlertDialog(
                onDismissRequest = { pendingLeave = null },
                confirmButton = {
                    TextButton(
                        onClick = { pendingLeave = null; scope.launch { leaveProjectAction(env, p, loadError) } },
                        content = removeButton,
                    )
                },
                dismissButton = { TextButton(onClick = { pendingLeave = null }, content = cancelLeaveButton) },
                title = { Text("移除「${p.displayName}」?") },
                text = leaveWarningText,
            )
        }

        // The second confirmation names the member count and runs deleteServerProjectAgainAction,
        // not the first delete helper.
        pendingDeleteAgain?.let { p ->
            AlertDialog(
                onDismissRequest = { pendingDeleteAgain = null },
                confirmButton = {
                    TextButton(
                        onClick = { pendingDeleteAgain = null; scope.launch { deleteServerProjectAgainAction(env, p, loadError) } },
                        content = deleteAnywayButton,
                    )
                },
                dismissButton = { TextButton(onClick = { pendingDeleteAgain = null }, content = cancelDeleteAgainButton) },
                title = { Text("「${p.displayName}」还有 ${p.memberCount} 位成员") },
                text = deleteAgainWarningText,
            )
        }

        // The mounts dialog shows while mountsFor is set, and its dismiss callback clears it.
        mountsFor?.let { p -> CapabilityMountsDialog(env, p) { mountsFor = null } }
    }
}

/**
 * 一行 AI 员工:名称与通知角标;电脑在线点、电脑名,就绪时显示最近活动,否则显示状态。
 * 点行打开工作区,行尾 ⋮ 打开管理。
 */
@Composable
internal fun ProjectRow(project: Project, ready: Boolean, noticeCount: Int, onOpen: () -> Unit, onManage: () -> Unit) {
    // muted is read once from the theme and shared by the secondary texts.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The whole row opens the workspace. There is only start padding because the trailing
    // IconButton supplies its own touch area at the end.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the leftover width, so the ⋮ button keeps its size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize while a short
                // name stays compact, keeping the badge next to it.
                Text(
                    project.displayName,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A count of zero or less shows no badge.
                if (noticeCount > 0) Badge { Text("$noticeCount") }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The dot reflects serverOnline.
                BreathingDot(project.serverOnline)
                Text(
                    project.serverName,
                    modifier = Modifier.weight(1f, fill = false),
                    color = muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text("·", color = muted, fontSize = 11.sp)
                // A ready project shows the relative time of lastActivityAt. Otherwise it shows
                // the status text, coloured red for ERROR, the extra warning colour for BUSY and
                // muted for any other style.
                if (ready) {
                    Text(FormatHelpers.relativeTime(project.lastActivityAt), color = muted, fontSize = 11.sp)
                } else {
                    val statusColor = when (ProjectStatusMeta.style(project.status)) {
                        ProjectStatusMeta.Style.ERROR -> MaterialTheme.colorScheme.error
                        ProjectStatusMeta.Style.BUSY -> LocalExtraColors.current.warning
                        else -> muted
                    }
                    Text(ProjectStatusMeta.text(project.status), color = statusColor, fontSize = 11.sp)
                }
            }
        }
        // This only calls onManage. The caller decides what managing does.
        IconButton(onClick = onManage) { Icon(Icons.Default.MoreVert, contentDescription = "管理") }
    }
}
