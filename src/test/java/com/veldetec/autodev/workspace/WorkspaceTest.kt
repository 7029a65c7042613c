package com.veldetec.autodev.workspace

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldetec.autodev.app.MainActivity
import com.veldetec.autodev.store.NoticesStore
import com.veldetec.autodev.testing.AppRule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 登录并启动;[sid] 为空时从项目列表进「官网助手」(默认打开 s1),否则像点了会话通知那样直开该会话。 */
internal fun AppRule.openWorkspace(sid: String? = null) {
    signIn()
    if (sid == null) {
        launch()
        waitForText("官网助手")
        compose.onNodeWithText("官网助手").performClick()
        // s1 is seeded with eight finished turns; this last answer showing means its history has
        // loaded.
        waitForText("收到:历史需求 8")
    } else {
        // These two extras are what a session notice carries, so the activity opens straight at
        // that session of p1.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(NoticesStore.EXTRA_PROJECT, "p1").putExtra(NoticesStore.EXTRA_SESSION, sid)
        ActivityScenario.launch<MainActivity>(intent)
    }
}

/** 替身里给 p1 新开一个空会话,返回其 id。 */
internal fun AppRule.newSession(): String = synchronized(state) {
    state.newSession(state.projects.getValue("p1"), state.identities.getValue("u1e")).id
}

/** 输入框默认是语音模式:先切到键盘,再输入并按发送。 */
internal fun AppRule.send(text: String) {
    // No text field on screen means the composer is still in voice mode.
    if (compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty()) {
        compose.onNodeWithContentDescription("键盘输入").performClick()
    }
    compose.onNode(hasSetTextAction()).performTextInput(text)
    compose.onNode(hasSetTextAction()).performImeAction()
}

internal fun AppRule.click(text: String) = compose.onNodeWithText(text).performClick()

/** 工作区(任务 10、11、12 的纯文字发送与斜杠命令、16):经 MainActivity → RootNav → WorkspaceScreen,对着替身服务端。 */
@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @get:Rule val app = AppRule()

    @Test fun opensWorkspaceWithItsSessions() {
        app.newSession()
        app.openWorkspace()
        app.compose.onNodeWithContentDescription("会话").performClick()
        app.waitForText("新会话")
        assertEquals(2, app.compose.onAllNodesWithText("历史需求 1").fetchSemanticsNodes().size)
    }

    @Test fun createsSelectsAndDeletesSessions() {
        app.openWorkspace()
        app.compose.onNodeWithContentDescription("会话").performClick()
        app.click("新建")
        app.waitForText("发送第一条消息开始")
        assertEquals(2, synchronized(app.state) { app.state.sessions.size })
        app.compose.onNodeWithContentDescription("会话").performClick()
        app.waitForText("历史需求 1")
        app.compose.onAllNodesWithText("历史需求 1").onLast().performClick()
        app.waitForText("收到:历史需求 8")
        app.compose.onNodeWithContentDescription("会话").performClick()
        app.waitForText("新会话")
        // Swiping a list entry left offers its deletion.
        app.compose.onNodeWithText("新会话").performTouchInput { swipeLeft() }
        app.waitForText("删除会话")
        app.click("删除")
        app.compose.waitUntil(10_000) { synchronized(app.state) { app.state.sessions.keys == setOf("s1") } }
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("新会话").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun opensAtTheSessionANoticeNames() {
        app.openWorkspace(app.newSession())
        app.waitForText("发送第一条消息开始")
        app.compose.onNodeWithText("收到:历史需求 8").assertDoesNotExist()
    }

    @Test fun sendsAndShowsTheStreamedAnswerAndResult() {
        app.credit()
        app.openWorkspace(app.newSession())
        app.waitForText("发送第一条消息开始")
        // A 1.5-second reply delay keeps the running state on screen long enough to be seen.
        app.state.replyDelayMs = 1_500
        app.send("你好")
        // 结果不单独成行(简洁模式略去 result):会话先转入执行中,答完回到空闲。
        app.waitForText(RUNNING)
        app.waitForText("收到:你好")
        app.waitForText("描述要做的工作")
    }

    @Test fun reopenShowsCachedHistoryThenOlderPages() {
        app.openWorkspace()
        app.compose.waitUntil(10_000) {
            app.compose.waitForIdle()
            // Waits until the local event cache holds s1 up to a result event, so the reopen below
            // can be served from it.
            runBlocking { app.env.sessionEventCache.load("p1", "s1") }.any { it.kind == "result" }
        }
        app.compose.onNodeWithContentDescription("返回").performClick()
        app.waitForText("官网助手")
        // 替身改写了那一轮的回答:重开时若不从本地缓存续接,界面会显示改过的文字。
        synchronized(app.state) {
            val events = app.state.sessions.getValue("s1").events
            val i = events.indexOfLast { it.kind == "assistant" }
            events[i] = events[i].copy(data = buildJsonObject { put("text", JsonPrimitive("改过的回答")) })
        }
        app.compose.onNodeWithText("官网助手").performClick()
        app.waitForText("收到:历史需求 8")
        app.compose.onNodeWithText("改过的回答").assertDoesNotExist()
        app.compose.waitUntil(15_000) {
            // Scrolling to the top asks for older pages; runCatching absorbs the failure while no
            // scrollable list exists yet.
            runCatching { app.compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0) }
            app.compose.onAllNodesWithText("收到:历史需求 1").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun sendGatesShowTheComputeAndConcurrencyDialogs() {
        app.openWorkspace()
        app.send("你好")
        app.waitForText("已达管理员设定的算力额度,请联系管理员调整")
        app.click("知道了")
        app.credit()
        synchronized(app.state) {
            app.state.machines.getValue("m1").maxRuns = 1
            app.state.sessions.getValue(app.newSession()).status = "running"
        }
        // Presses send again without retyping.
        app.compose.onNode(hasSetTextAction()).performImeAction()
        app.waitForText("可同时执行的任务总数为 1,", substring = true)
    }

    @Test fun stopsARun() {
        app.credit()
        // A minute-long delay keeps the run going until stop is pressed.
        app.state.replyDelayMs = 60_000
        app.openWorkspace()
        app.send("慢慢做")
        app.waitForText(RUNNING)
        // 执行中时输入行末的「+」换成了停止键(无文字、无描述的按钮)
        app.compose.onNode(bareButton).performClick()
        app.waitForText("已停止")
        assertEquals("idle", synchronized(app.state) { app.state.sessions.getValue("s1").status })
    }

    private val RUNNING = "任务执行中… 可继续输入追加问题,当前任务完成后自动执行"

    // Matches a button with no content description, which is how the stop key is found.
    private val bareButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

    /** /rewind 打开回退选择见 ChatExtrasTest;/model 不发给服务端,只给出组件自己的提示。 */
    @Test fun slashModelShowsTheComposersNotice() {
        app.credit()
        app.openWorkspace()
        app.send("/model")
        app.waitForText("切换大模型请联系组织管理员")
        assertEquals(8, synchronized(app.state) { app.state.sessions.getValue("s1").events.count { it.kind == "user" } })
    }
}
