/*
 * Pairs a computer by its 8-digit code from the project list's add menu, then sets its working
 * directory through the directory browser. `click` only hits dialog nodes, so each step acts on
 * the pairing, workdir and browser dialogs rather than on the list underneath. The saved directory
 * is read from the StandIn state while holding its lock.
 */
package com.veldetec.autodev.projects

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.veldetec.autodev.testing.AppRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 职责 8:用 8 位配对码连接电脑,再设置工作目录(配对引导 → 工作目录设置 → 目录浏览器)。 */
@RunWith(RobolectricTestRunner::class)
class ConnectComputerTest {
    @get:Rule val app = AppRule()

    /**
     * Limiting the match to dialog descendants avoids hitting the same label elsewhere on screen.
     */
    private fun click(text: String) = app.compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun openConnect() {
        app.signIn()
        app.launch()
        app.waitForText("官网助手")
        app.compose.onNodeWithContentDescription("新建 AI 员工或连接电脑").performClick()
        app.compose.onNodeWithText("连接电脑").performClick()
        app.waitForText("8 位配对码")
    }

    /**
     * Types into the dialog's single text field and submits with "连接".
     */
    private fun code(code: String) {
        app.compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(code)
        click("连接")
    }

    @Test fun connectsByCodeThenSavesAWorkdir() {
        openConnect()
        code("12345678")
        app.waitForText("设置工作目录 · 新电脑")
        app.waitForText("尚未配置工作目录")
        click("+ 添加工作目录")
        app.waitForText("work")
        click("work")
        app.waitForText("/home/user/work")
        click("设为工作目录")
        // Passes once the empty-state text has disappeared, which means the saved directory has
        // replaced it.
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("尚未配置工作目录").fetchSemanticsNodes().isEmpty() }
        app.waitForText("/home/user/work")
        // Reads while holding the state's monitor; toList copies the directories before the lock
        // is released.
        val saved = synchronized(app.state) { app.state.machines.values.single { it.name == "新电脑" }.workDirs.toList() }
        assertEquals(listOf("/home/user/work"), saved)
        click("跳过")
    }

    @Test fun emptyOrWrongCodeShowsTheCodesMessage() {
        openConnect()
        // An empty field gets the length prompt on the client; "00000000" is then expected to be
        // rejected with the invalid-or-expired message.
        click("连接")
        app.waitForText("请输入 8 位配对码")
        code("00000000")
        app.waitForText("配对码无效或已过期")
    }
}
