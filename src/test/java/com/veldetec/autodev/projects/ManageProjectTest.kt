/*
 * Opens the manage menu on a project row and covers rename, deletion with a second confirmation,
 * leaving a shared project, unbinding a personal computer and toggling a capability. Each test
 * signs in, may switch identity before launch, and then acts only on dialog nodes. Results are
 * read from the StandIn state through `st`, which holds the state's lock while it reads.
 */
package com.veldetec.autodev.projects

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.veldetec.autodev.testing.AppRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 职责 9:管理 AI 员工(重命名、删除及有成员时的二次确认、移除共享、解绑电脑、岗位开关)。 */
@RunWith(RobolectricTestRunner::class)
class ManageProjectTest {
    @get:Rule val app = AppRule()

    private fun click(text: String) = app.compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Runs `read` with StandIn as receiver inside synchronized(app.state), so each check sees
     * projects and machines at one consistent moment.
     */
    private fun <T> st(read: com.veldetec.autodev.standin.StandIn.() -> T) = synchronized(app.state) { app.state.read() }

    /** 登录(可切到个人版)、进列表,打开 [name] 行尾的管理。 */
    private fun manage(name: String, identity: String = "u1e") {
        app.signIn()
        // The switch happens before launch, so the first screen already shows the chosen
        // identity's list.
        if (identity != "u1e") runBlocking { app.env.auth.switchAccount(identity) }
        app.launch()
        app.waitForText(name)
        // Every row has a "管理" icon, so the match is limited to the one under the row that shows
        // [name].
        app.compose.onNode(hasContentDescription("管理") and hasAnyAncestor(hasText(name))).performClick()
        // The appearance of "取消" signals that the manage dialog is open.
        app.waitForText("取消")
    }

    @Test fun renameChangesTheList() {
        manage("官网助手")
        click("重命名")
        // The field starts with the current name, so it is cleared before typing.
        app.compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).run { performTextClearance(); performTextInput("官网助理") }
        click("保存")
        app.waitGone("官网助手")
        app.waitForText("官网助理")
        assertEquals("官网助理", st { projects.getValue("p1").name })
    }

    @Test fun deleteWithMembersAsksASecondTime() {
        manage("官网助手")
        click("删除 AI 员工")
        click("删除")
        app.waitForText("「官网助手」还有 1 位成员")
        // After the first confirmation the project still exists; it is removed only after "仍要删除".
        assertTrue(st { "p1" in projects })
        click("仍要删除")
        app.waitGone("官网助手")
        assertTrue(st { "p1" !in projects })
    }

    @Test fun leaveRemovesTheSharedProject() {
        manage("数据报表")
        click("删除")
        click("移除")
        app.waitGone("数据报表")
        // Leaving removes only u1e's membership; p2 itself stays, otherwise getValue would throw.
        assertTrue(st { "u1e" !in projects.getValue("p2").members })
    }

    @Test fun unbindRemovesThePersonalComputer() {
        manage("个人记账", "u1p")
        click("解绑此电脑")
        click("解绑")
        app.waitGone("个人记账")
        assertTrue(st { "m2" !in machines })
    }

    @Test fun capabilitySwitchIsSaved() {
        manage("官网助手")
        click("岗位")
        app.waitForText("数据查询")
        app.compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog())).onFirst().performClick()
        // The first toggle in the dialog is expected to add "cap-sql" to p1's mounts; the state is
        // polled for up to ten seconds.
        app.compose.waitUntil(10_000) { st { "cap-sql" in projects.getValue("p1").mounts } }
    }
}
