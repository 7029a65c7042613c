/*
 * Walks through the new-project dialog: choosing a computer and a working directory, then creating
 * a folder by name or adopting an existing one, plus the directory browser. `start` seeds workdirs
 * on machine m1 before launch, so the dialog lists them. `createdShowing` waits for every dialog
 * to close before looking for the new row, so a name still typed into an open dialog is not
 * mistaken for that row. Created paths are checked through `dirOf` while holding the state's lock.
 */
package com.veldetec.autodev.projects

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.veldetec.autodev.testing.AppRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 职责 7(新建 AI 员工:选电脑、工作目录、新名称或已有文件夹、记住的工作目录)与职责 8 的目录浏览。 */
@RunWith(RobolectricTestRunner::class)
class NewProjectTest {
    @get:Rule val app = AppRule()

    private fun click(text: String) = app.compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * onLast targets the last settable text field in the dialog tree when a dialog shows several.
     */
    private fun type(text: String) = app.compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextInput(text)
    /**
     * Null when no project has that name; otherwise its dir as stored in the StandIn state.
     */
    private fun dirOf(name: String) = synchronized(app.state) { app.state.projects.values.find { it.name == name }?.dir }

    /** 目录浏览器的路径框显示 [path](加载完成后回填)。 */
    private fun at(path: String) = app.compose.waitUntil(10_000) {
        app.compose.onAllNodes(hasSetTextAction() and hasText(path)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun createdShowing(name: String) {
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        app.waitForText(name)
    }

    private fun start(vararg workDirs: String) {
        app.signIn()
        // Must run before launch, because it only edits the server state that the app loads.
        synchronized(app.state) { app.state.machines.getValue("m1").workDirs.addAll(workDirs) }
        app.launch()
        app.waitForText("官网助手")
    }

    private fun openNewProject() {
        app.compose.onNodeWithContentDescription("新建 AI 员工或连接电脑").performClick()
        app.compose.onNodeWithText("新建 AI 员工").performClick()
        // "开发机" appearing inside the dialog means the computer list has loaded.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("开发机") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun pickDevMachine() {
        click("开发机")
        // This heading shows only after a computer has been picked.
        app.waitForText("已有文件夹(点选直接接入)")
    }

    @Test fun createsByNameAndRemembersTheWorkdir() {
        start("/home/dev/docs")
        openNewProject()
        pickDevMachine()
        click("/home/dev/docs")
        type("新助手")
        click("创建 AI 员工")
        createdShowing("新助手")
        // The dir is the chosen workdir joined with the name: "/home/dev/docs" plus "新助手" gives
        // "/home/dev/docs/新助手".
        assertEquals("/home/dev/docs/新助手", dirOf("新助手"))

        // The second round picks no workdir, yet the path still lands under /home/dev/docs, so the
        // last choice is remembered.
        openNewProject()
        pickDevMachine()
        type("第二个")
        click("创建 AI 员工")
        createdShowing("第二个")
        assertEquals("/home/dev/docs/第二个", dirOf("第二个"))
    }

    @Test fun adoptsAnExistingFolderOnAnOnlineComputer() {
        start()
        synchronized(app.state) {
            // Pairs a second computer for u1e and marks it offline; machineId!! fails the test if
            // pairing returned no machine.
            val m = app.state.pair(app.state.identities.getValue("u1e"), "87654321").machineId!!
            app.state.machines.getValue(m).online = false
        }
        openNewProject()
        app.waitForText("离线")
        // Clicking the offline computer must leave the picker still showing "选择电脑".
        click("测试服务器")   // 离线电脑不可选
        app.waitForText("选择电脑")
        pickDevMachine()
        val folderList = hasScrollToNodeAction() and hasAnyAncestor(isDialog())
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(folderList).fetchSemanticsNodes().isNotEmpty() }
        // The folder list scrolls, so "demo" may be off screen until the list is scrolled to it.
        app.compose.onNode(folderList).performScrollToNode(hasText("demo"))
        click("demo")
        click("接入文件夹")
        createdShowing("demo")
        // Adopting keeps the existing folder's path, here "/home/dev/work/demo".
        assertEquals("/home/dev/work/demo", dirOf("demo"))
    }

    @Test fun dirBrowserGoesUpAndHomeMakesAFolderAndPicksIt() {
        start()
        openNewProject()
        pickDevMachine()
        click("添加工作目录")
        at("/home/dev")
        // Starting from /home/dev, "up" goes to /home and "home" returns to /home/dev.
        click("↰ 上级")
        at("/home")
        click("↻ 主目录")
        at("/home/dev")
        click("＋ 新建文件夹到当前目录")
        type("新目录")
        click("创建")
        at("/home/dev/新目录")
        click("设为工作目录")
        app.waitForText("/home/dev/新目录")
        // The new folder is appended after m1's existing workdir "/home/dev/work".
        assertEquals(listOf("/home/dev/work", "/home/dev/新目录"), synchronized(app.state) { app.state.machines.getValue("m1").workDirs.toList() })
    }
}
