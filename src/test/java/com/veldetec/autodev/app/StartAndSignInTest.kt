/*
 * Drives MainActivity under Robolectric and the Compose test rule against the StandIn server. The
 * tests cover first-run consent, code login, password login, password reset, registration of an
 * unknown phone, a session that survives a new environment, logout, 401 handling and run-ending
 * notices. Each test gets a fresh AppRule. The tests use app.env for the app's own stores and
 * app.state for the server data, which they read or change under that object's lock. Most tests
 * either reach the login screen through loginScreen or skip it through app.signIn, then use
 * app.launch to start the activity.
 */
package com.veldetec.autodev.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.veldetec.autodev.model.SendMessageBody
import com.veldetec.autodev.model.SessionNotice
import com.veldetec.autodev.model.SessionNoticeFrame
import com.veldetec.autodev.standin.AndroidKeyStoreStandIn
import com.veldetec.autodev.standin.J
import com.veldetec.autodev.standin.StandIn
import com.veldetec.autodev.store.AuthStore
import com.veldetec.autodev.testing.AppRule
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 启动与登录(任务 1–5):经 MainActivity → RootNav,对替身服务端。 */
@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    @get:Rule val app = AppRule()

    companion object {
        // Installed once for the whole class, before any rule or test body runs, so every test's
        // token storage finds it in place.
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStandIn.install()
    }

    /**
     * Uses replacement rather than appending, so typing into the same field twice leaves only the
     * second value; the wrong-code-then-right-code test depends on this.
     */
    private fun type(label: String, text: String) = app.compose.onNodeWithText(label).performTextReplacement(text)

    /** 等到 [condition] 成立;每次先跑完主线程 looper 上的待办(网络回调投递在那里)。 */

    private fun click(text: String) = app.compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** 已同意授权时启动,停在登录页;填好手机号,发验证码时等到 devBypass 提示。 */
    private fun loginScreen(phone: String = StandIn.PHONE, sendCode: Boolean = true) {
        // Consent is set before launch so the first screen is login, not the consent page that the
        // first-start test expects.
        app.env.prefs.aiDataConsent = true
        app.launch()
        app.waitForText("获取验证码")
        type("手机号", phone)
        if (sendCode) {
            click("获取验证码")
            // Only reached when sendCode is true; later steps type the code that this hint shows.
            app.waitForText("当前环境未配置短信服务:验证码为 000000")
        }
    }

    @Test fun firstStartShowsConsentThenLoginAndARelaunchSkipsConsent() {
        // The handle is kept so this activity can be closed before relaunching, which shows that
        // consent was persisted rather than held in the activity.
        val first = app.launch()
        app.waitForText("AI 数据使用授权")
        click("同意并继续")
        app.waitForText("获取验证码")
        first.close()
        app.launch()
        app.waitForText("获取验证码")
        // fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so
        // absence is asserted on the list.
        app.compose.onAllNodesWithText("AI 数据使用授权").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test fun codeLoginShowsTheServersMessageForAWrongCodeThenReachesTheProjectList() {
        loginScreen()
        type("验证码", "123456")
        click("登录")
        // The server's rejection text must appear before the retry; the next type call replaces
        // the wrong code in the same field.
        app.waitForText("验证码错误")
        type("验证码", "000000")
        click("登录")
        app.waitForText("官网助手")
    }

    @Test fun anUnknownPhoneRegistersWithAPasswordAndIsLoggedIn() {
        loginScreen("13900000009")
        type("验证码", "000000")
        click("登录")
        app.waitForText("该手机号未注册,请设置密码完成注册")
        type("设置密码", "secret1")
        click("注册并登录")
        app.waitForText("暂无 AI 员工,点右上角 + 新建或连接电脑")
        // Reads the password from the server-side person record, proving that the registration
        // request carried it.
        assertEquals("secret1", app.state.person("13900000009")?.password)
    }

    @Test fun passwordLogin() {
        loginScreen(sendCode = false)
        click("密码登录")
        type("密码", StandIn.PASSWORD)
        click("登录")
        app.waitForText("官网助手")
    }

    @Test fun forgotPasswordResetsThenLogsInWithTheNewPassword() {
        loginScreen(sendCode = false)
        click("密码登录")
        click("忘记密码")
        click("获取验证码")
        app.waitForText("当前环境未配置短信服务:验证码为 000000")
        type("验证码", "000000")
        type("新密码", "newpass1")
        click("重置并登录")
        app.waitForText("官网助手")
        assertEquals("newpass1", app.state.person(StandIn.PHONE)?.password)
    }

    @Test fun aNewEnvironmentOnTheSameStorageStartsLoggedIn() {
        app.signIn()
        // A second AppEnvironment on the same application context reads the same stored data;
        // bootstrap must finish before the phase is checked.
        val again = AppEnvironment(ApplicationProvider.getApplicationContext())
        runBlocking { again.auth.bootstrap() }
        assertEquals(AuthStore.Phase.LOGGED_IN, again.auth.phase.value)
        assertEquals("u1e", again.auth.user.value?.id)
    }

    @Test fun logoutAndA401ReturnToLogin() {
        app.signIn()
        app.launch()
        app.waitForText("官网助手")
        runBlocking { app.env.auth.logout() }
        app.waitForText("获取验证码")
        assertNull(app.env.tokenStore.get())

        app.signIn()
        app.waitForText("官网助手")
        // Clearing the server's tokens under its lock invalidates the app's token without touching
        // the app, so its next request is rejected. Idling the main looper for 6 s covers one 5 s
        // poll, which makes that request.
        synchronized(app.state) { app.state.tokens.clear() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) // 项目列表每 5 秒轮询一次
        app.waitForText("获取验证码")
    }

    @Test fun aRunEndingPostsANoticeWhoseTapOpensThatSessionAndViewingMarksItRead() {
        app.signIn()
        app.credit()
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val scenario = app.launch()
        app.waitForText("官网助手")
        val st = app.state
        val u = st.identities.getValue("u1e")
        // Posts a message to session sid on the server under the state lock; the run that results
        // ends and produces the notice this test follows.
        fun runEnds(sid: String) = synchronized(st) {
            st.post(u, st.sessions.getValue(sid), SendMessageBody("整理首页"), app.standIn.server.baseUrl)
        }
        // Waits until the app has subscribed to the u:u1e channel, so the run's end is published
        // to a listener.
        app.waitFor { synchronized(st) { st.subs.any { it.first == "u:u1e" } } }
        runEnds("s1")
        app.waitForText("1") // 项目列表角标
        app.waitFor { notifications.allNotifications.size == 1 }

        // The notification's saved content intent is delivered through onNewIntent, which mimics a
        // tap while the activity is still running.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
        app.waitForText("收到:整理首页")
        app.waitFor { u.viewing == "s1" }
        assertTrue(app.env.notices.entries.value.isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())

        // 服务端不知道在看(例如告知失败)时,应用自己也不为正在看的会话发通知;另一会话照发
        val other = synchronized(st) { u.viewing = null; st.newSession(st.projects.getValue("p1"), u).id }
        runEnds("s1")
        // Waiting for s1 to go idle finishes that run first, so the single notification counted
        // afterwards can only come from the other session.
        app.waitFor { synchronized(st) { st.sessions.getValue("s1").status == "idle" } }
        runEnds(other)
        app.waitFor { notifications.allNotifications.isNotEmpty() }
        assertEquals(setOf(other), app.env.notices.entries.value.keys)
        assertEquals(1, notifications.allNotifications.size)

        // 平台通知:标题之下是它的正文
        val system = SessionNotice(kind = SessionNotice.Kind.system, id = "n1", title = "维护", body = "今晚停机", ts = 1)
        // A system notice frame published on the user channel must add a second notification whose
        // android.text extra is the notice body.
        synchronized(st) { st.publish("u:u1e", J.encodeToString(SessionNoticeFrame("notice", system))) }
        app.waitFor { notifications.allNotifications.size == 2 }
        assertTrue(notifications.allNotifications.any { it.extras.getCharSequence("android.text")?.toString() == "今晚停机" })
    }
}

