/*
 * Checks the project list against StandIn data: search over name, note and computer name, computer
 * filter chips, the unread badge, polling, and opening a workspace. The state is seeded while
 * holding its lock, either before launch or while the app is running. The second test relies on
 * the list refreshing by itself to show a project added after launch.
 */
package com.veldetec.autodev.projects

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.veldetec.autodev.model.CreateServiceBody
import com.veldetec.autodev.model.SendMessageBody
import com.veldetec.autodev.testing.AppRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 职责 6:AI 员工列表(替身的项目、搜索、按电脑筛选、通知角标、轮询、打开工作区)。 */
@RunWith(RobolectricTestRunner::class)
class ProjectListTest {
    @get:Rule val app = AppRule()

    /**
     * Clears before typing, so each query replaces the previous one instead of adding to it.
     */
    private fun search(q: String) = app.compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(q) }

    @Test fun searchMatchesNameNoteAndComputerAndChipsFilterByComputer() {
        app.signIn()
        // Gives p2 a note and adds a project on a newly paired computer, so each search term
        // matches a different row.
        synchronized(app.state) {
            app.state.projects.getValue("p2").note = "月度报表"
            val me = app.state.identities.getValue("u1e")
            val m = app.state.pair(me, "12345678").machineId!!
            app.state.createProject(me, m, CreateServiceBody("测试助手", "/home/user/work"))
        }
        app.launch()
        app.waitForText("官网助手")
        app.waitForText("月度报表")   // 有备注时显示备注
        app.waitForText("测试助手")

        search("官网")
        app.waitGone("月度报表", substring = true); app.waitGone("测试助手", substring = true)
        app.waitForText("官网助手")
        search("月度")
        app.waitGone("官网助手", substring = true)
        app.waitForText("月度报表")
        // Searching the computer name "新电脑" keeps only the project on that computer.
        search("新电脑")
        app.waitGone("官网助手", substring = true); app.waitGone("月度报表", substring = true)
        app.waitForText("测试助手")
        // A query that matches nothing offers "清除筛选", which brings back the full list.
        search("没有这个")
        app.compose.onNodeWithText("清除筛选").performClick()
        app.waitForText("官网助手")

        // isSelectable picks the filter chip, not row text that names the same computer.
        app.compose.onNode(hasText("新电脑") and isSelectable()).performClick()
        app.waitGone("官网助手", substring = true)
        app.waitForText("测试助手")
        app.compose.onNode(hasText("全部电脑") and isSelectable()).performClick()
        app.waitForText("官网助手")
    }

    @Test fun noticeBadgeShowsForUnreadSessionAndRowOpensWorkspace() {
        app.signIn()
        app.credit()
        val st = app.state
        synchronized(st) { st.post(st.identities.getValue("u1e"), st.sessions.getValue("s1"), SendMessageBody("整理首页"), "") }
        // Waits before launch until the post has left an unread entry for u1e, so the first list
        // load already carries the badge.
        app.compose.waitUntil(5_000) { synchronized(st) { st.identities.getValue("u1e").unread.isNotEmpty() } }
        app.launch()
        app.waitForText("官网助手")
        // The badge counts one unread session.
        app.waitForText("1")

        // 轮询:替身上新添的 AI 员工不经操作也会出现
        synchronized(st) { st.createProject(st.identities.getValue("u1e"), "m1", CreateServiceBody("轮询助手", "/home/dev/work")) }
        // A longer timeout, because the row can only appear on a later refresh.
        app.waitForText("轮询助手", timeoutMs = 15_000)

        app.compose.onNodeWithText("官网助手").performClick()
        // The row opens the session's workspace, which shows the reply to "整理首页".
        app.waitForText("收到:整理首页")
    }
}
