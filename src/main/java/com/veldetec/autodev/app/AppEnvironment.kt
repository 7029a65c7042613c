/*
 * Builds the app-wide object graph from the application context. Prefs and the token store feed
 * the auth store. Its API client and unauthorized handler are shared by the projects, notices, IM
 * and workspace stores. The init block hooks callbacks onto the notices store so it can look up
 * project names, pass IM frames and SSE reconnects to the IM store, and report auth failures.
 */
package com.veldetec.autodev.app

import android.content.Context
import com.veldetec.autodev.model.Project
import com.veldetec.autodev.model.SessionEventCache
import com.veldetec.autodev.net.TokenStore
import com.veldetec.autodev.store.AppPrefs
import com.veldetec.autodev.store.AuthStore
import com.veldetec.autodev.store.ImStore
import com.veldetec.autodev.store.NoticesStore
import com.veldetec.autodev.store.ProjectsStore
import com.veldetec.autodev.store.WorkspaceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 应用级依赖容器。
 */
class AppEnvironment(context: Context) {
    /**
     * Using the application context keeps the container from holding on to the context that was
     * passed in.
     */
    private val appContext = context.applicationContext

    /** 应用级协程作用域：跨屏存活的流/轮询挂这里。 */
    val appScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val prefs = AppPrefs(appContext)
    val tokenStore = TokenStore(appContext)
    /**
     * Property initializers run top to bottom, so auth must stay above every store that reads
     * auth.api.
     */
    val auth = AuthStore(tokenStore, prefs)
    val projects = ProjectsStore(auth.api) { auth.handleUnauthorized() }
    val sessionEventCache = SessionEventCache(appContext.filesDir)
    val notices = NoticesStore(appContext, auth, prefs, appScope)
    val im = ImStore(appContext, auth, appScope)

    init {
        // 按项目 id 提供项目名
        notices.setProjectNameProvider { pid ->
            projects.projects.value.firstOrNull { it.id == pid }?.name
        }
        notices.setOnUnauthorized { auth.handleUnauthorized() }
        // IM 帧交给 ImStore 处理
        notices.setImFrameHandler { im.handleFrame(it) }
        // SSE 每次连上时静默补拉一次会话列表
        notices.setOnSseOpen { im.refreshConversations(silent = true) }
    }

    /**
     * Each call builds a new store tied to the caller's scope rather than appScope, while sharing
     * the event cache and prefs with the rest of the app.
     */
    fun makeWorkspaceStore(project: Project, scope: CoroutineScope): WorkspaceStore =
        WorkspaceStore(project, auth.api, prefs, sessionEventCache, scope) { auth.handleUnauthorized() }
}
