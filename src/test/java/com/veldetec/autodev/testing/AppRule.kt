/*
 * Hosts each UI test by chaining, from outer to inner, the StandIn server rule, a FileProvider
 * cache reset, a main-looper hook for UI coroutines and an empty Compose rule. Tests call signIn
 * before launch so MainActivity starts signed in; they then drive the UI through `compose` and
 * read or change server data through `state`. The wait helpers poll until a text appears, a text
 * disappears, or a condition holds.
 */
package com.veldetec.autodev.testing

import android.os.Looper
import android.os.MessageQueue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldetec.autodev.app.App
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.app.MainActivity
import com.veldetec.autodev.standin.StandIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * 测试宿主:替身服务端([StandInRule]) + Compose 测试规则;[launch] 以应用自己的方式启动 MainActivity
 * (Application 为 App,经 RootNav)。[signIn] 走 AuthStore 的密码登录并记下已同意授权,之后启动即进项目列表。
 */
class AppRule : TestRule {
    /**
     * The outermost rule, so server state exists before anything else and is torn down last.
     */
    val standIn = StandInRule()
    /**
     * 界面协程(rememberCoroutineScope、LaunchedEffect)的调度器:续跑排进它,由主线程 looper 空闲时执行
     * ([uiOnMainLooper]),如同设备,而不是在完成网络请求的线程上。ui-test 只接受 TestDispatcher,
     * Dispatchers.Main 会被它自己的拦截器顶替。
     */
    private val ui = StandardTestDispatcher()
    @OptIn(ExperimentalTestApi::class)
    val compose: ComposeTestRule = createEmptyComposeRule(ui)
    val state: StandIn get() = standIn.state
    /**
     * The App's environment, taken from the application context; it gives access to prefs and
     * auth.
     */
    val env: AppEnvironment get() = ApplicationProvider.getApplicationContext<App>().env

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(standIn).around(forgetFileProviderRoots).around(uiOnMainLooper).around(compose).apply(base, description)

    private val uiOnMainLooper = object : ExternalResource() {
        // Returning true keeps the handler for every idle moment; runCurrent runs only the tasks
        // due at the scheduler's current virtual time.
        private val runUi = MessageQueue.IdleHandler { ui.scheduler.runCurrent(); true }
        override fun before() = Looper.getMainLooper().queue.addIdleHandler(runUi)
        // Removing the handler stops this test's dispatcher from running on the looper in later
        // tests.
        override fun after() = Looper.getMainLooper().queue.removeIdleHandler(runUi)
    }

    /** FileProvider 按 authority 静态缓存根目录,而 Robolectric 每个测试换一个 cacheDir。 */
    private val forgetFileProviderRoots = object : ExternalResource() {
        override fun before() {
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }

    fun signIn(phone: String = StandIn.PHONE, password: String = StandIn.PASSWORD) {
        // Consent is stored before login so that launch goes straight to the project list.
        env.prefs.aiDataConsent = true
        runBlocking { env.auth.loginWithPassword(phone, password) }
    }

    /** 给身份 [identityId] 充值(只有测试代码能这样做)。 */
    fun credit(identityId: String = "u1e", points: Double = 100.0) {
        // Sets the balance to [points] rather than adding to it.
        state.identities.getValue(identityId).points = points
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** 等到 [condition] 成立;每轮先让主线程 looper 跑完(网络回调、协程),compose 的 waitUntil 只在查界面时才跑它。 */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** 等到界面上不再有 [text]。 */
    fun waitGone(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty()
    }

    /** 等到 [text] 出现在界面上(经主线程 looper 推进网络回调与重组)。 */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
