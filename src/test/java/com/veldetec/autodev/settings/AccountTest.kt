/*
 * Covers the account profile pages: editing the display name, changing the password with the old
 * password or an SMS code, and changing the phone number with an SMS code. `open` reaches a
 * settings row by scrolling it into view. Fields are found by their label text, and results are
 * checked in u1e's StandIn record, read through the `me` getter.
 */
package com.veldetec.autodev.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.veldetec.autodev.testing.AppRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 账号资料(任务 23):改名称、以旧密码或短信验证码改密码、以短信验证码换手机号。 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val app = AppRule()
    /**
     * A getter, so each check reads the current identity record.
     */
    private val me get() = app.state.identities.getValue("u1e")

    private fun open(row: String) {
        app.signIn()
        app.launch()
        app.waitForText("官网助手")
        app.compose.onNodeWithContentDescription("设置").performClick()
        app.waitForText(row)
        app.compose.onNodeWithText(row).performScrollTo().performClick()
    }

    /**
     * Matches a text field whose text includes [label]; this is how each labelled field is found.
     */
    private fun field(label: String) = app.compose.onNode(hasSetTextAction() and hasText(label))

    /** 填新密码并提交;[expectDone] 时等到「密码已修改」并核对替身里的密码。 */
    private fun submitPassword(next: String, expectDone: Boolean = true) {
        field("新密码").performTextReplacement(next)
        app.compose.onNodeWithText("确认修改").performClick()
        // With expectDone false, the caller checks the error message itself.
        if (!expectDone) return
        app.waitForText("密码已修改")
        // The server's stored password must now equal the one typed.
        assertEquals(next, me.person.password)
    }


    @Test fun editsTheDisplayName() {
        open("名称")
        app.waitForText("修改名称")
        field("名称").performTextReplacement("张三丰")
        app.compose.onNodeWithText("保存").performClick()
        app.waitGone("修改名称")
        app.waitForText("张三丰")
        // The settings page is back once the edit dialog has closed.
        app.compose.onNodeWithText("设置").assertExists()
        assertEquals("张三丰", me.displayName)
    }

    @Test fun changesThePasswordByOldPasswordAfterAWrongOne() {
        open("修改密码")
        field("当前密码").performTextInput("wrong-pass")
        // A wrong current password must produce "当前密码错误" instead of the success text.
        submitPassword("newpass1", expectDone = false)
        app.waitForText("当前密码错误")
        // Replacement rather than input, since the field still holds the wrong entry.
        field("当前密码").performTextReplacement("demo1234")
        submitPassword("newpass1")
    }

    @Test fun changesThePasswordBySmsCode() {
        open("修改密码")
        app.compose.onNodeWithText("短信验证").performClick()
        app.compose.onNodeWithText("获取验证码").performClick()
        // substring, because the code appears inside a longer message.
        app.waitForText("验证码为 000000", substring = true)
        field("验证码").performTextInput("000000")
        submitPassword("newpass2")
    }

    @Test fun changesThePhoneBySmsCode() {
        open("手机号")
        app.waitForText("获取验证码")
        // 此页的输入框没有标签:依次为新手机号、当前密码、验证码
        val fields = { app.compose.onAllNodes(hasSetTextAction()) }
        // The lambda queries again before each use, so the index applies to the current tree.
        fields()[0].performTextInput("13900000009")
        fields()[1].performTextInput("demo1234")
        app.compose.onNodeWithText("获取验证码").performClick()
        app.waitForText("验证码为 000000", substring = true)
        fields()[2].performTextInput("000000")
        app.compose.onNodeWithText("确认更换").performClick()
        app.waitFor { me.person.phone == "13900000009" }
        // Both the server record and the signed-in user in the auth store must carry the new
        // number.
        app.waitFor { app.env.auth.user.value?.phone == "13900000009" }
    }
}
