/*
 * Gates the whole app UI: it first requires a one-time AI data consent, then uses the auth phase
 * to show a loading text, the login screen or the signed-in navigation graph. In the signed-in
 * branch, side effects start the notices connection, ask once for notification permission on
 * Android 13 and later, and start or stop IM depending on the account type. They also turn pending
 * IM peers and pending notice targets, both read from env stores, into navigations. Leaving the
 * signed-in state stops notices and IM and clears any pending notice target. The NavHost maps
 * Routes patterns to screens and passes each one env plus back or open callbacks.
 */
package com.veldetec.autodev.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.veldetec.autodev.store.AuthStore
import com.veldetec.autodev.ui.im.ImChatScreen
import com.veldetec.autodev.ui.im.ImListScreen
import com.veldetec.autodev.ui.login.ConsentScreen
import com.veldetec.autodev.ui.login.LoginScreen
import com.veldetec.autodev.ui.notebooks.NotebookDetailScreen
import com.veldetec.autodev.ui.notebooks.NotebooksScreen
import com.veldetec.autodev.ui.projects.ProjectListScreen
import com.veldetec.autodev.ui.settings.BillingScreen
import com.veldetec.autodev.ui.settings.ChangePasswordScreen
import com.veldetec.autodev.ui.settings.ChangePhoneScreen
import com.veldetec.autodev.ui.settings.EditNameScreen
import com.veldetec.autodev.ui.settings.NoticesInboxScreen
import com.veldetec.autodev.ui.settings.SettingsScreen
import com.veldetec.autodev.ui.workspace.WorkspaceScreen

@Composable
fun RootNav(env: AppEnvironment) {
    // rememberSaveable seeds the value from the stored preference and keeps it across
    // configuration changes. Accepting consent sets both the preference and this state, so the
    // recomposition moves past the consent screen without reading prefs again.
    var consented by rememberSaveable { mutableStateOf(env.prefs.aiDataConsent) }
    if (!consented) {
        ConsentScreen {
            env.prefs.aiDataConsent = true
            consented = true
        }
        // Because of this early return, nothing below is composed until consent is given, and that
        // includes the auth bootstrap effect.
        return
    }

    // Keyed on Unit, so bootstrap runs once while this point stays in composition. It does not run
    // again on every recomposition.
    LaunchedEffect(Unit) { env.auth.bootstrap() }
    val phase by env.auth.phase.collectAsState()

    // Each branch's LaunchedEffect lives only while its branch is composed. Moving to another
    // phase cancels that branch's effects, and coming back to the phase launches them again.
    when (phase) {
        AuthStore.Phase.BOOTING -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("连接中…") }
        }
        // This branch is composed each time the phase becomes LOGGED_OUT, so the cleanup below
        // runs on every logout and not just once.
        AuthStore.Phase.LOGGED_OUT -> {
            // 通知实时连接属登录态，退出即停止，下次登录再起
            LaunchedEffect(Unit) { env.notices.stop(); env.notices.dropNav(); env.im.stop() }
            LoginScreen(env)
        }
        AuthStore.Phase.LOGGED_IN -> {
            // The controller is created inside the LOGGED_IN branch. A logout followed by a login
            // therefore starts a fresh back stack at PROJECTS.
            val nav = rememberNavController()
            val ctx = LocalContext.current
            // POST_NOTIFICATIONS 仅询问一次
            val permLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { /* 结果无需处理 */ }
            // This runs on every entry into LOGGED_IN. The asked flag is set before the grant
            // check, so the prompt is never shown a second time, even when permission was already
            // granted or the user refused. Below TIRAMISU the permission check is skipped
            // entirely.
            LaunchedEffect(Unit) {
                env.notices.start()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !env.prefs.noticesPermAsked) {
                    env.prefs.noticesPermAsked = true
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }
            // 内部办公 IM：企业号起连，其余停止
            val user by env.auth.user.collectAsState()
            // Keyed on the user id, so switching accounts re-evaluates the choice. A null user is
            // not an enterprise account, so IM stops.
            LaunchedEffect(user?.id) {
                if (user?.isEnterpriseAccount == true) env.im.bootstrap() else env.im.stop()
            }
            // IM 待办对端 → 进对应单聊
            val pendingPeer by env.im.pendingPeer.collectAsState()
            LaunchedEffect(pendingPeer) {
                val p = pendingPeer ?: return@LaunchedEffect
                // The pending value is cleared before navigating so it does not fire again. A peer
                // that arrives for a non-enterprise account is discarded. p.first is the peer id
                // and p.second is the display name passed to imChat.
                env.im.dropPendingPeer()
                // 仅企业号才进 IM
                if (user?.isEnterpriseAccount == true) {
                    nav.navigate(Routes.imChat(p.first, p.second)) { launchSingleTop = true }
                }
            }
            // 通知待办 → 进对应 项目/会话 工作台；项目列表仍在加载时保留待办，加载完成后再尝试
            val pendingNav by env.notices.pendingNav.collectAsState()
            val projectsList by env.projects.projects.collectAsState()
            val projectsLoading by env.projects.loading.collectAsState()
            // The effect is keyed on both values so it runs again when loading ends. For example,
            // a notice for project A arrives while loading is true: the effect returns and the
            // target is kept. When loading turns false, the effect relaunches with the same
            // target, clears it, and opens A if A is in the list.
            LaunchedEffect(pendingNav, projectsLoading) {
                val p = pendingNav ?: return@LaunchedEffect
                if (projectsLoading) return@LaunchedEffect // 等列表加载完成再判定
                env.notices.dropNav()
                // The target has already been cleared at this point, so a project id that is not
                // in the list is dropped and never retried.
                if (projectsList.any { it.id == p.projectId }) {
                    nav.navigate(Routes.workspace(p.projectId, p.sessionId)) { launchSingleTop = true }
                }
                // 找不到项目 → 留在当前页
            }
            // Route patterns here must match the paths built by Routes.workspace, notebook and
            // imChat.
            NavHost(nav, startDestination = Routes.PROJECTS) {
                // This is the start destination, so a back press here leaves the NavHost.
                composable(Routes.PROJECTS) {
                    ProjectListScreen(
                        env = env,
                        onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                        onOpenWorkspace = { id -> nav.navigate(Routes.workspace(id)) },
                        onOpenIm = { nav.navigate(Routes.IM) },
                        onOpenNotebooks = { nav.navigate(Routes.NOTEBOOKS) },
                    )
                }
                // Every settings sub-screen below returns with popBackStack, which lands back on
                // the previous entry.
                composable(Routes.SETTINGS) {
                    SettingsScreen(
                        env = env,
                        onBack = { nav.popBackStack() },
                        onChangePassword = { nav.navigate(Routes.PASSWORD) },
                        onBilling = { nav.navigate(Routes.BILLING) },
                        onEditName = { nav.navigate(Routes.PROFILE_NAME) },
                        onChangePhone = { nav.navigate(Routes.PROFILE_PHONE) },
                        onOpenNotices = { nav.navigate(Routes.NOTICES) },
                    )
                }
                composable(Routes.NOTICES) {
                    NoticesInboxScreen(env = env, onBack = { nav.popBackStack() })
                }
                composable(Routes.PROFILE_NAME) {
                    EditNameScreen(env = env, onBack = { nav.popBackStack() })
                }
                composable(Routes.PROFILE_PHONE) {
                    ChangePhoneScreen(env = env, onBack = { nav.popBackStack() })
                }
                composable(Routes.BILLING) {
                    BillingScreen(env = env, onBack = { nav.popBackStack() })
                }
                composable(Routes.PASSWORD) {
                    ChangePasswordScreen(env = env, onBack = { nav.popBackStack() })
                }
                // sid is nullable with a null default, so a workspace path built without a session
                // still matches this route. If projectId is missing, the return renders nothing
                // for this entry.
                composable(
                    route = Routes.WORKSPACE,
                    arguments = listOf(
                        navArgument("projectId") { type = NavType.StringType },
                        navArgument("sid") { type = NavType.StringType; nullable = true; defaultValue = null },
                    ),
                ) { entry ->
                    val projectId = entry.arguments?.getString("projectId") ?: return@composable
                    val sid = entry.arguments?.getString("sid") // 可选：直开对应会话
                    WorkspaceScreen(
                        env = env,
                        projectId = projectId,
                        initialSessionId = sid,
                        onBack = { nav.popBackStack() },
                    )
                }
                composable(Routes.IM) {
                    ImListScreen(
                        env = env,
                        onBack = { nav.popBackStack() },
                        onOpenChat = { peer, name -> nav.navigate(Routes.imChat(peer, name)) },
                    )
                }
                // name is optional, so peerName is null when imChat was built without one. A
                // missing peerId renders nothing.
                composable(
                    route = Routes.IM_CHAT,
                    arguments = listOf(
                        navArgument("peerId") { type = NavType.StringType },
                        navArgument("name") { type = NavType.StringType; nullable = true; defaultValue = null },
                    ),
                ) { entry ->
                    val peerId = entry.arguments?.getString("peerId") ?: return@composable
                    ImChatScreen(
                        env = env,
                        peerId = peerId,
                        peerName = entry.arguments?.getString("name"),
                        onBack = { nav.popBackStack() },
                    )
                }
                composable(Routes.NOTEBOOKS) {
                    NotebooksScreen(
                        env = env,
                        onBack = { nav.popBackStack() },
                        onOpenNotebook = { id -> nav.navigate(Routes.notebook(id)) },
                    )
                }
                // The notebook id is required. Without it, the entry composes no screen.
                composable(
                    route = Routes.NOTEBOOK,
                    arguments = listOf(navArgument("id") { type = NavType.StringType }),
                ) { entry ->
                    val id = entry.arguments?.getString("id") ?: return@composable
                    NotebookDetailScreen(
                        env = env,
                        notebookId = id,
                        onBack = { nav.popBackStack() },
                    )
                }
            }
        }
    }
}
