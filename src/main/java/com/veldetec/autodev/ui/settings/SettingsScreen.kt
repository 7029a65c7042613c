/*
 * Shows the settings page: an identity card with account switching, account rows, general options,
 * help links and logout. `user` and `accounts` come from `env.auth` flows, and the account list is
 * refreshed once when the screen opens. All dialog and progress flags are remembered local vars
 * that the dialogs at the bottom read. `switchTo` and `checkUpdate` launch their work in the
 * composition scope and always reset their busy flag in `finally`. The switch dialog filters
 * `accounts` on every recomposition. The update result reaches a single dialog through `update`
 * and `updateMsg`.
 */
package com.veldetec.autodev.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.net.ApiConfig
import com.veldetec.autodev.net.AppUpdateChecker
import com.veldetec.autodev.net.AppUpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 设置:身份卡片与身份切换、账号资料、消息、通知、版本更新、链接、退出登录。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    env: AppEnvironment,
    onBack: () -> Unit,
    onChangePassword: () -> Unit,
    onBilling: () -> Unit,
    onEditName: () -> Unit,
    onChangePhone: () -> Unit,
    onOpenNotices: () -> Unit,
) {
    // `collectAsState()` without an initial value needs a StateFlow, so both values are always
    // current and any emission recomposes the card and the rows.
    val user by env.auth.user.collectAsState()
    val accounts by env.auth.accounts.collectAsState()
    // Coroutines launched here are cancelled when the screen leaves composition, and that includes
    // a switch or update check still in flight.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    var showLogout by remember { mutableStateOf(false) }
    var showSwitch by remember { mutableStateOf(false) }
    var switchQuery by remember { mutableStateOf("") }
    var switching by remember { mutableStateOf(false) }
    var switchError by remember { mutableStateOf<String?>(null) }
    // This is read from prefs only on first composition. After that the Switch writes both this
    // copy and the pref, so the two stay equal as long as only this screen changes the pref.
    var notifOn by remember { mutableStateOf(env.prefs.notificationsEnabled) }
    var checking by remember { mutableStateOf(false) }
    // A finished check sets one of `update` (a newer version exists) or `updateMsg` (up to date,
    // or an error text). The result dialog is shown while either one is non-null.
    var update by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var updateMsg by remember { mutableStateOf<String?>(null) }

    // The `Unit` key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { env.auth.refreshAccounts() }

    // Wraps one switch action. Before launching, it sets `switching` so rows and buttons disable
    // and clears the old error. It closes the dialog only if the action returns normally. An
    // exception leaves the dialog open with its message, or "切换失败" when the message is null.
    fun switchTo(action: suspend () -> Unit) {
        switching = true; switchError = null
        scope.launch {
            try { action(); showSwitch = false }
            catch (e: Exception) { switchError = e.message ?: "切换失败" }
            finally { switching = false }
        }
    }

    // `checking` is set synchronously before the launch, so the row's guard blocks a second tap
    // before the coroutine starts.
    fun checkUpdate() {
        checking = true
        scope.launch {
            try {
                // fetchLatest blocks on the network, so it runs off the main thread.
                val info = withContext(Dispatchers.IO) { AppUpdateChecker.fetchLatest() }
                // A null comparison result counts as 0, so an unparseable version is reported as
                // up to date. Only a negative result, taken to mean the current version is older,
                // stores `info` and offers the update.
                if ((AppUpdateChecker.compareVersion(AppUpdateChecker.currentVersion, info.version) ?: 0) < 0) update = info
                else updateMsg = "已是最新版本"
            } catch (e: Exception) {
                // A failure goes through the same dialog as the up-to-date message, under the
                // title "检查更新".
                updateMsg = e.message ?: "检查更新失败"
            } finally { checking = false }
        }
    }

    // `padding(inner)` comes before `verticalScroll`, so the top bar inset stays fixed. The 16dp
    // applied after the scroll pads the scrolling content itself.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSettingsScreen.settingsTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsSettingsScreen.backIcon) },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This card has no title. SectionCard adds only vertical padding, so the Column
            // supplies the 16dp horizontal inset that SettingsRow also uses.
            SectionCard {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Label and detail are both derived by `env.auth` from the current `user` and
                    // `accounts`, so they update when either flow emits.
                    Text(env.auth.currentIdentityLabel(user, accounts), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        env.auth.currentIdentityDetail(user, accounts),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row {
                    // The query and the old error are cleared before showing, so the dialog always
                    // opens on the full, unfiltered list.
                    TextButton(onClick = { switchQuery = ""; switchError = null; showSwitch = true }) { Text("切换身份") }
                    TextButton(onClick = onBilling, content = ComposableSingletonsSettingsScreen.balanceRecordsButton)
                }
            }
            SectionCard(title = "账号") {
                // Falls back to `username` when `displayName` is null. If both are null, or there
                // is no user, the row shows no value.
                SettingsRow("名称", user?.displayName ?: user?.username, onEditName)
                SettingsRow("手机号", user?.phone, onChangePhone)
                // Only `hasNoPassword == true` shows "设置密码". False, or a null user, shows "修改密码".
                // Both cases call the same callback.
                SettingsRow(if (user?.hasNoPassword == true) "设置密码" else "修改密码", null, onChangePassword)
            }
            SectionCard(title = "通用") {
                SettingsRow("消息中心", null, onOpenNotices)
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("消息通知", modifier = Modifier.weight(1f))
                    // Writes through to `env.prefs` at once, with no save step.
                    Switch(checked = notifOn, onCheckedChange = { notifOn = it; env.prefs.notificationsEnabled = it })
                }
                // While a check runs, the value shows "检查中…" and taps are ignored. Otherwise the
                // value shows the current version string.
                SettingsRow(
                    "检查更新",
                    if (checking) "检查中…" else "当前版本 ${AppUpdateChecker.currentVersion}",
                ) { if (!checking) checkUpdate() }
            }
            SectionCard(title = "帮助") {
                SettingsRow("电脑端安装指引", null) { uriHandler.openUri(ApiConfig.DESKTOP_GUIDE_URL) }
                SettingsRow("帮助与支持", null) { uriHandler.openUri(ApiConfig.SUPPORT_URL) }
                SettingsRow("隐私政策", null) { uriHandler.openUri(ApiConfig.PRIVACY_POLICY_URL) }
            }
            // This only opens the confirmation dialog below. Nothing is logged out yet.
            TextButton(onClick = { showLogout = true }, modifier = Modifier.fillMaxWidth()) {
                Text("退出登录", color = MaterialTheme.colorScheme.error)
            }
        }
    }

    // Confirm closes the dialog before launching `logout()`, so the dialog does not stay up while
    // logout runs.
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            confirmButton = {
                TextButton(onClick = { showLogout = false; scope.launch { env.auth.logout() } },
                    content = ComposableSingletonsSettingsScreen.logoutButton)
            },
            dismissButton = { TextButton(onClick = { showLogout = false }, content = ComposableSingletonsSettingsScreen.logoutCancelButton) },
            title = ComposableSingletonsSettingsScreen.logoutTitle,
        )
    }

    // The query is trimmed, so "  ab " filters as "ab", and all-blank input shows every account. A
    // match is a case-insensitive substring of `label` or of `displayName`, with null treated as
    // "". A null `accounts` gives an empty list.
    if (showSwitch) {
        val q = switchQuery.trim()
        val shown = accounts.orEmpty().filter {
            q.isEmpty() || it.label.contains(q, true) || it.displayName.orEmpty().contains(q, true)
        }
        // Outside taps and back are ignored while a switch is running. The confirm slot is empty
        // because tapping a row starts the switch directly.
        AlertDialog(
            onDismissRequest = { if (!switching) showSwitch = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showSwitch = false }, enabled = !switching,
                    content = ComposableSingletonsSettingsScreen.switchCancelButton)
            },
            title = ComposableSingletonsSettingsScreen.switchAccountText,
            text = {
                Column {
                    OutlinedTextField(
                        value = switchQuery,
                        onValueChange = { switchQuery = it },
                        placeholder = ComposableSingletonsSettingsScreen.searchHint,
                        leadingIcon = ComposableSingletonsSettingsScreen.searchIcon,
                        singleLine = true,
                    )
                    // Capped at 320dp with its own scroll, so a long account list does not push
                    // the search field and the buttons out of the dialog.
                    Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                        shown.forEach { a ->
                            val current = a.id == user?.id
                            // A row is tappable only when no switch is running, it is not the
                            // current account, and `a.switchable` is true. Other rows are listed
                            // but inert.
                            Column(
                                Modifier.fillMaxWidth()
                                    .clickable(enabled = !switching && !current && a.switchable) { switchTo { env.auth.switchAccount(a.id) } }
                                    .padding(vertical = 10.dp),
                            ) {
                                // The current account gets the " · 当前" suffix and a semibold
                                // label. Other rows keep the default weight, because null means no
                                // override.
                                Text(a.label + if (current) " · 当前" else "", fontWeight = if (current) FontWeight.SemiBold else null)
                                a.displayName?.let {
                                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    // No personal identity yet: one tap creates and enters it.
                    if (user?.isEnterpriseAccount == true && accounts.orEmpty().none { !it.isEnterprise }) {
                        // A null `accounts` counts as having no personal account, so this button
                        // can appear before the refresh has returned.
                        TextButton(onClick = { switchTo { env.auth.switchToPersonalLazy() } }, enabled = !switching) {
                            Text("一键进入个人版")
                        }
                    }
                    // The last failure stays visible until the next `switchTo` call or until the
                    // dialog is reopened from the card.
                    switchError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            },
        )
    }

    // One dialog for the check's outcome: a newer version offers 立即更新 / 稍后, anything else 好.
    if (update != null || updateMsg != null) {
        // Copied into a local val because the delegated `update` cannot be smart-cast inside the
        // lambdas below.
        val info = update
        AlertDialog(
            onDismissRequest = { update = null; updateMsg = null },
            confirmButton = {
                if (info != null) {
                    // Clears `update` before opening the link, so the dialog closes whether or not
                    // a browser handles the URL.
                    TextButton(onClick = { update = null; uriHandler.openUri(info.url) },
                        content = ComposableSingletonsSettingsScreen.updateNowButton)
                } else {
                    // "好" clears only `updateMsg`. In this branch `update` is already null.
                    TextButton(onClick = { updateMsg = null }, content = ComposableSingletonsSettingsScreen.okButton)
                }
            },
            dismissButton = {
                if (info != null) TextButton(onClick = { update = null }, content = ComposableSingletonsSettingsScreen.laterButton)
            },
            title = { Text(if (info != null) "发现新版本 ${info.version}" else "检查更新") },
            text = { Text(info?.notes ?: updateMsg ?: "") },
        )
    }
}

/** 一行设置项:左侧名称,右侧当前值,点击进入。 */
@Composable
private fun SettingsRow(label: String, value: String?, onClick: () -> Unit) {
    // The whole row is the click target. The label's weight pushes the optional value and the "›"
    // chevron to the right edge. A null value leaves just the chevron.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        value?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        Text("  ›", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 带可选标题的分组卡片;内容自带水平内边距。 */
@Composable
internal fun SectionCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The title, when given, is padded 16dp horizontally. `content` gets only the 8dp vertical
    // padding of the Column, so each child must add its own horizontal inset.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(vertical = 8.dp)) {
            title?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            content()
        }
    }
}
