/*
 * Covers the settings page: the identity card and switching, logout with confirmation, the
 * notification switch, the update check and external links. Each test signs in, opens settings
 * from the project list and waits for "切换身份". Link checks read the intent that Robolectric
 * recorded for the next started activity.
 */
package com.veldetec.autodev.settings

import android.app.Application
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.veldetec.autodev.net.ApiConfig
import com.veldetec.autodev.store.notificationsEnabled
import com.veldetec.autodev.testing.AppRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 设置页(任务 22):身份卡片与切换、退出登录、通知开关、检查更新与链接。 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val app = AppRule()
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    private fun openSettings() {
        app.signIn()
        app.launch()
        app.waitForText("官网助手")
        app.compose.onNodeWithContentDescription("设置").performClick()
        app.waitForText("切换身份")
    }

    /**
     * Picks [label] in the dialog, then waits until [gone] has left the screen, which shows the
     * card has switched.
     */
    private fun switchTo(label: String, gone: String) {
        app.compose.onNodeWithText("切换身份").performClick()
        app.compose.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()
        app.waitGone(gone)
    }

    /**
     * Takes the data URI of the next recorded activity start; each call consumes one, so it must
     * follow exactly one link click.
     */
    private fun openedUrl() = shadowOf(context).nextStartedActivity.dataString

    @Test fun switchesIdentityToPersonalAndBack() {
        openSettings()
        app.waitForText("企业版 · 示例科技")
        app.compose.onNodeWithText("示例科技 · 企业管理员").assertExists()
        switchTo("个人版", gone = "企业版 · 示例科技")
        assertEquals(2, app.compose.onAllNodesWithText("个人版").fetchSemanticsNodes().size)
        // The auth store's current user follows the switch.
        assertEquals("u1p", app.env.auth.user.value?.id)
        switchTo("企业版 · 示例科技", gone = "个人版")
        app.compose.onNodeWithText("示例科技 · 企业管理员").assertExists()
        assertEquals("u1e", app.env.auth.user.value?.id)
    }

    @Test fun logoutAsksFirstThenReturnsToLogin() {
        openSettings()
        app.compose.onNodeWithText("退出登录").performScrollTo().performClick()
        // The first click only asks for confirmation; "退出" confirms.
        app.compose.onNodeWithText("退出").performClick()
        app.waitForText("密码登录")
        // No signed-in user remains after logout.
        assertEquals(null, app.env.auth.user.value)
    }

    @Test fun notificationSwitchPersists() {
        openSettings()
        // The page's only toggle; turning it off must be stored in prefs and must still show as
        // off after leaving settings and opening them again.
        app.compose.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(notificationsEnabled(context))
        app.compose.onNodeWithContentDescription("返回").performClick()
        app.compose.onNodeWithContentDescription("设置").performClick()
        app.compose.onNode(isToggleable()).assertIsOff()
    }

    @Test fun updateCheckFindsTheNewerVersionAndLinksOpen() {
        openSettings()
        app.compose.onNodeWithText("检查更新").performScrollTo().performClick()
        app.waitForText("发现新版本 0.1.52")
        app.compose.onNodeWithText("立即更新").performClick()
        // The update link is the apk under ApiConfig.baseURL, named after the version found,
        // 0.1.52.
        assertEquals("${ApiConfig.baseURL}/autodev-0.1.52.apk", openedUrl())
        app.compose.onNodeWithText("隐私政策").performScrollTo().performClick()
        assertEquals(ApiConfig.PRIVACY_POLICY_URL, openedUrl())
    }
}
