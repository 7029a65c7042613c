/*
 * Drives the notebook list and notebook detail screens through the launched app, and checks each
 * UI action against the StandIn state of identity u1e. Every test signs in, waits for the project
 * list, then opens notebooks through the toolbar's content description. Assertions read
 * `notebooks` again each time, so they see what the server stored after the last action. Dialog
 * fields and buttons are found by combining a matcher with `inDialog`, so nodes with the same
 * label behind a dialog are not hit.
 */
package com.veldetec.autodev.notebooks

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.veldetec.autodev.testing.AppRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 记事本列表与详情(任务 20、21),经 MainActivity → RootNav 对替身服务端。 */
@RunWith(RobolectricTestRunner::class)
class NotebooksTest {
    @get:Rule val app = AppRule()
    /**
     * A getter rather than a stored value, so each assertion sees the notebook list as it stands
     * now; getValue throws if identity u1e is missing.
     */
    private val notebooks get() = app.state.identities.getValue("u1e").notebooks
    /**
     * Matches any node nested inside a dialog window; it tells dialog buttons and fields apart
     * from nodes with the same label underneath.
     */
    private val inDialog = hasAnyAncestor(isDialog())

    /**
     * Waiting for "官网助手" makes sure the project list has loaded before the toolbar icon is
     * clicked; waiting for "本周需求" makes sure the notebook list has data before a test acts on it.
     */
    private fun openNotebooks() {
        app.signIn()
        app.launch()
        app.waitForText("官网助手")
        app.compose.onNodeWithContentDescription("记事本").performClick()
        app.waitForText("本周需求")
    }



    @Test fun listCreatesFiltersChangesStatusAndDeletes() {
        openNotebooks()
        // 顶栏右侧无文字的「+」
        val unlabeledButton = SemanticsMatcher("unlabeled button") {
            // A node counts as unlabelled only when it has the Button role and no Text property at
            // all; onLast then takes the last such button in the tree.
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text) == null
        }
        app.compose.onAllNodes(unlabeledButton).onLast().performClick()
        app.compose.onNode(hasSetTextAction() and inDialog).performTextInput("周末清单")
        app.compose.onNodeWithText("创建").performClick()
        app.waitForText("周末清单")
        // first() expects the new notebook at the head of the state's list, starting in status
        // "pending".
        assertEquals("pending", notebooks.first().status)

        // 状态点 → 执行中:待办筛选下消失,切到「执行中」又出现
        app.compose.onNode(hasClickAction() and hasParent(hasText("周末清单"))).performClick()
        // inDialog is needed because "执行中" also labels a selectable filter chip outside the
        // dialog.
        app.compose.onNode(hasText("执行中") and inDialog).performClick()
        app.waitGone("周末清单")
        assertEquals("executing", notebooks.first { it.title == "周末清单" }.status)
        // isSelectable picks the filter chip, not the dialog option, which has closed by this
        // point.
        app.compose.onNode(hasText("执行中") and isSelectable()).performClick()
        app.waitForText("周末清单")

        // 长按删除
        app.compose.onNodeWithText("周末清单").performTouchInput { longClick() }
        app.compose.onNodeWithText("删除").performClick()
        app.waitGone("周末清单")
        // Only the seeded notebook remains, so the long-press delete reached the server.
        assertEquals(listOf("本周需求"), notebooks.map { it.title })
    }

    @Test fun detailAddsEditsDeletesItemsRenamesAndChangesStatus() {
        openNotebooks()
        app.compose.onNodeWithText("本周需求").performClick()
        app.waitForText("补充导出功能")
        // A lambda, so each call reads the state again; single() also fails the test unless
        // exactly one notebook exists.
        val nb1 = { notebooks.single() }

        // With no dialog open, the add-item field is the only settable text node.
        app.compose.onNode(hasSetTextAction()).performTextInput("写测试")
        app.compose.onNodeWithContentDescription("添加").performClick()
        app.waitForText("写测试")
        // New items are appended after the two seeded items.
        assertEquals(listOf("整理登录页文案", "补充导出功能", "写测试"), nb1().items.map { it.content })

        app.compose.onNodeWithText("补充导出功能").performClick()
        app.compose.onNode(hasSetTextAction() and inDialog).performTextReplacement("补充导入导出")
        app.compose.onNodeWithText("保存").performClick()
        app.waitForText("补充导入导出")

        // A left swipe alone removes the item; the test waits for no confirmation step.
        app.compose.onNodeWithText("整理登录页文案").performTouchInput { swipeLeft() }
        app.waitGone("整理登录页文案")
        assertEquals(listOf("补充导入导出", "写测试"), nb1().items.map { it.content })
        // 以空内容保存编辑 = 删除该条
        app.compose.onNodeWithText("写测试").performClick()
        // A single space counts as empty content, so the content is trimmed before the empty
        // check.
        app.compose.onNode(hasSetTextAction() and inDialog).performTextReplacement(" ")
        app.compose.onNodeWithText("保存").performClick()
        app.waitGone("写测试")
        assertEquals(listOf("补充导入导出"), nb1().items.map { it.content })

        app.compose.onNodeWithContentDescription("管理记事本").performClick()
        app.compose.onNodeWithText("改名").performClick()
        app.compose.onNode(hasSetTextAction() and inDialog).performTextReplacement("下周需求")
        app.compose.onNodeWithText("保存").performClick()
        app.waitForText("下周需求")
        assertEquals("下周需求", nb1().title)

        // The status control is the clickable sibling of the title text in the detail header.
        app.compose.onNode(hasClickAction() and hasAnySibling(hasText("下周需求"))).performClick()
        app.compose.onNode(hasText("已完成") and inDialog).performClick()
        // waitFor polls the state rather than the UI, because only the saved status is checked.
        app.waitFor { nb1().status == "done" }
    }

    @Test fun blankRenameGetsTheDialogsOwnMessage() {
        openNotebooks()
        app.compose.onNodeWithText("本周需求").performClick()
        app.waitForText("补充导出功能")
        app.compose.onNodeWithContentDescription("管理记事本").performClick()
        app.compose.onNodeWithText("改名").performClick()
        app.compose.onNode(hasSetTextAction() and inDialog).performTextReplacement("  ")
        app.compose.onNodeWithText("保存").performClick()
        // Two spaces count as blank, and the error text comes from the rename dialog itself.
        app.waitForText("标题不能为空")
        // 改名对话框仍开着,服务端未收到请求
        app.compose.onNodeWithText("重命名记事本").assertExists()
        assertEquals("本周需求", notebooks.single().title)
    }
}
