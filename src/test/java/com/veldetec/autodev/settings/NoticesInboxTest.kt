/*
 * Opens the inbox from settings and checks that reading one notice, loading more and marking all
 * as read each change the read state in u1e's inbox. The inbox getter reads the StandIn state
 * afresh for every waitFor round, so each check sees the latest server writes.
 */
package com.veldetec.autodev.settings

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.veldetec.autodev.testing.AppRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 消息中心(任务 25):列表、加载更多、单条已读、全部已读,替身的已读状态随之改变。 */
@RunWith(RobolectricTestRunner::class)
class NoticesInboxTest {
    @get:Rule val app = AppRule()
    private val inbox get() = app.state.identities.getValue("u1e").inbox


    @Test fun loadsLoadsMoreAndMarksOneThenAllRead() {
        app.signIn()
        app.launch()
        app.waitForText("官网助手")
        app.compose.onNodeWithContentDescription("设置").performClick()
        app.waitForText("消息中心")
        app.compose.onNodeWithText("消息中心").performScrollTo().performClick()
        app.waitForText("通知 1")

        app.compose.onNodeWithText("通知 1").performClick()
        app.waitFor { inbox.first { it.title == "通知 1" }.readAt != null }
        // After one notice is read, exactly four stay unread in the state.
        app.waitFor { inbox.count { it.readAt == null } == 4 }

        // The scrollable list is found by its scroll-to-index action.
        val list = app.compose.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("加载更多"))
        app.compose.onNodeWithText("加载更多").performClick()
        // The button is gone once the last page has loaded.
        app.waitFor { app.compose.onAllNodesWithText("加载更多").fetchSemanticsNodes().isEmpty() }
        // Scrolling to "通知 60" shows that later notices were appended.
        list.performScrollToNode(hasText("通知 60"))

        app.compose.onNodeWithText("全部标已读").performClick()
        app.waitFor { inbox.all { it.readAt != null } }
        // The button disappears once nothing is unread.
        app.waitFor { app.compose.onAllNodesWithText("全部标已读").fetchSemanticsNodes().isEmpty() }
    }
}
