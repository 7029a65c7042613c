/*
 * Checks the enterprise IM as 张三 (u1e), chatting with 李四 (u2e) and 王五 (u3e). It covers the
 * conversation list with its unread badge and deletion, starting a chat by search, the absence of
 * IM on a personal account, text sending and its length limit, image, camera and file attachments,
 * paging, read marking, background notifications, file preview, download, expiry and forwarding,
 * and voice input. st runs a block on the StandIn state under its lock. sent filters the messages
 * from u1e to one peer that come after the SEEDED entries. attach clicks a menu item, then answers
 * the pending start-for-result request with an intent built from that request.
 */
package com.veldetec.autodev.im

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.veldetec.autodev.app.MainActivity
import com.veldetec.autodev.model.ImFileBrief
import com.veldetec.autodev.model.ImMessagePush
import com.veldetec.autodev.standin.Blob
import com.veldetec.autodev.testing.AppRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/**
 * 任务 18、19 与任务 17 的 IM 语音:企业身份(张三 u1e)与李四 / 王五的私信,
 * 经 MainActivity → RootNav → ImListScreen / ImChatScreen,对着替身服务端。
 */
@RunWith(RobolectricTestRunner::class)
class ImTest {
    @get:Rule val app = AppRule()
    /**
     * A getter, so each use fetches the current application context.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    /** 通知权限先给上,RootNav 就不会先发起权限请求(否则它排在选择器 / 相机请求之前)。 */
    @Before
    fun grantNotifications() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }


    private fun openList(): ActivityScenario<MainActivity> {
        app.signIn()
        val scenario = app.launch()
        app.waitForText("官网助手")
        app.compose.onNodeWithContentDescription("消息").performClick()
        // 李四 appearing shows that the list has loaded the seeded conversation.
        app.waitForText("李四")
        return scenario
    }

    private fun openChat(name: String = "李四"): ActivityScenario<MainActivity> =
        openList().also {
            app.compose.onNodeWithText(name).performClick()
            app.waitForText("发消息")
        }

    /**
     * A receiver lambda, so blocks can name StandIn members directly; the lock is held for the
     * whole block.
     */
    private fun <T> st(read: com.veldetec.autodev.standin.StandIn.() -> T): T = synchronized(app.state) { app.state.read() }

    /** 张三在替身种子之后发给 [to] 的消息。 */
    private fun sent(to: String): List<ImMessagePush> = st { im.drop(SEEDED).filter { it.from == "u1e" && it.to == to } }

    /**
     * Waits until at least count messages of kind exist, then returns the newest one; with count 2
     * this is the second image.
     */
    private fun waitSent(to: String, kind: String, count: Int = 1): ImMessagePush {
        app.waitFor { sent(to).count { it.kind == kind } >= count }
        return sent(to).last { it.kind == kind }
    }

    /** 李四发来一个文件,返回文件 id。 */
    private fun seedFile(name: String = "notes.txt", text: String = "会议纪要"): String = st {
        val id = nextId("f")
        blobs[id] = Blob(name, "text/plain", text.toByteArray())
        // The file message is pushed from u2e to u1e, and the blob is stored under the id that is
        // returned.
        push(identities.getValue("u2e"), identities.getValue("u1e"), "file", file = ImFileBrief(id, name, text.length.toLong()))
        id
    }

    /** cacheDir/camera 下的文件经 FileProvider 给出的 content:// 地址(充当相册 / 文档选择器的结果)。 */
    private fun shared(name: String, bytes: ByteArray): Uri {
        // mkdirs makes camera/ on first use; a file with the same name is overwritten.
        val f = File(File(ctx.cacheDir, "camera").apply { mkdirs() }, name).apply { writeBytes(bytes) }
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    }

    /** 点附件菜单的 [item],再回应它发起的 startActivityForResult(相册 / 相机 / 文档)。 */
    private fun ActivityScenario<MainActivity>.attach(item: String, result: (Intent) -> Intent) {
        app.compose.onNodeWithContentDescription("添加图片或文件").performClick()
        app.compose.onNodeWithText(item).performClick()
        // Waiting for idle lets the click start its activity request before onActivity takes it
        // off the queue.
        app.compose.waitForIdle()
        onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, result(request.intent))
        }
    }

    private fun fileAction(name: String, action: String) {
        app.waitForText(name)
        // Takes the first of possibly several nodes showing the name, then picks the action from
        // the menu that opens.
        app.compose.onAllNodesWithText(name).onFirst().performClick()
        app.compose.onNodeWithText(action).performClick()
    }

    private companion object {
        /** 替身种下的 61 条私信(张三与李四)。 */
        const val SEEDED = 61
    }

    // ── 任务 18:会话列表 ──

    @Test
    fun listShowsConversationWithUnreadAndDeletesItAfterWarning() {
        openList()
        // The row for 李四 must show the latest seeded message and an unread count of 1.
        app.compose.onNodeWithText("李四").assert(hasText("方便看一下报表吗")).assert(hasText("1"))
        app.compose.onNodeWithText("李四").performTouchInput { longClick() }
        app.compose.onNodeWithText("删除会话").performClick()
        app.compose.onNodeWithText("聊天记录将被删除", substring = true).assertExists()
        app.compose.onNodeWithText("删除").performClick()
        app.waitForText("暂无会话")
        // Deletion must also empty the conversation on the server, not just hide it.
        assertEquals(0, st { conv(identities.getValue("u1e"), "u2e").size })
    }

    @Test
    fun searchingAColleagueOpensANewChat() {
        openList()
        app.compose.onNodeWithContentDescription("发起新会话").performClick()
        app.compose.onNode(hasSetTextAction()).performTextInput("王五")
        app.waitForText("13800000003")
        app.compose.onNodeWithText("13800000003").performClick()
        app.waitForText("发消息")
        app.compose.onNodeWithText("王五").assertExists()
        app.waitFor { app.env.im.activePeer.value == "u3e" }
    }

    @Test
    fun personalAccountGetsNoIm() {
        openList()
        app.compose.onNodeWithContentDescription("返回").performClick()
        // After switching to the personal account, the IM store must drop its conversations to
        // null and the 消息 entry must disappear.
        runBlocking { app.env.auth.switchToPersonalLazy() }
        app.waitForText("个人记账")
        app.waitFor { app.env.im.conversations.value == null }
        app.compose.onNodeWithContentDescription("消息").assertDoesNotExist()
    }

    // ── 任务 19:私信 ──

    @Test
    fun sendsTextAndTheColleaguesReplyFrameAppears() {
        openChat()
        app.compose.onNode(hasSetTextAction()).performTextInput("你好")
        app.compose.onNodeWithContentDescription("发送").performClick()
        assertEquals("你好", waitSent("u2e", "text").body)
        app.waitForText("收到:你好")
        app.compose.onNodeWithText("你好").assertExists()
    }

    @Test
    fun overLongTextShowsTheCodesMessage() {
        openChat()
        // 4 001 characters is one over the 4 000 limit in the expected message; nothing may reach
        // the server.
        app.compose.onNode(hasSetTextAction()).performTextInput("长".repeat(4001))
        app.compose.onNodeWithContentDescription("发送").performClick()
        app.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("消息过长(最多 4000 字)", ShadowToast.getTextOfLatestToast())
        assertTrue(sent("u2e").isEmpty())
    }

    @Test
    fun sendsPickedAndTakenImages() {
        val scenario = openChat()
        val picked = byteArrayOf(1, 2, 3, 4)
        scenario.attach("图片") { Intent().setData(shared("pic.png", picked)) }
        val first = waitSent("u2e", "image").images!!.single()
        assertEquals("pic.png", first.name)
        assertArrayEquals(picked, st { blobs.getValue(first.key).bytes })
        app.waitForText("收到 1 张图片")
        // The thumbnail, labelled with the file name, may take up to 10 s to load.
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithContentDescription("pic.png").fetchSemanticsNodes().isNotEmpty() }

        val shot = byteArrayOf(9, 8, 7)
        scenario.attach("拍照") { request ->
            @Suppress("DEPRECATION")
            val out = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            ctx.contentResolver.openOutputStream(out)!!.use { it.write(shot) }
            Intent()
        }
        val taken = waitSent("u2e", "image", count = 2).images!!.single()
        assertEquals("photo.jpg", taken.name)
        assertArrayEquals(shot, st { blobs.getValue(taken.key).bytes })
    }

    @Test
    fun sendsAPickedFile() {
        val scenario = openChat()
        scenario.attach("文件") { Intent().setData(shared("plan.md", "# 计划".toByteArray())) }
        val file = waitSent("u2e", "file").file!!
        assertEquals("plan.md", file.name)
        assertArrayEquals("# 计划".toByteArray(), st { blobs.getValue(file.id).bytes })
        app.waitForText("plan.md")
    }

    @Test
    fun pagingUpLoadsOlderMessages() {
        openChat()
        app.waitForText("方便看一下报表吗")
        // Scrolling to index 49 must trigger loading of older messages. The test then waits for
        // all 61 seeded messages and scrolls to index 60, where the oldest appears.
        app.compose.onNode(hasScrollToIndexAction()).performScrollToIndex(49)
        app.waitFor { app.env.im.convStates.value["u2e"]?.messages?.size == 61 }
        app.compose.onNode(hasScrollToIndexAction()).performScrollToIndex(60)
        app.waitForText("第 1 条消息")
    }

    @Test
    fun openingAChatMarksItRead() {
        openChat()
        // Opening the chat must clear unread on the server for the only conversation.
        app.waitFor { st { conversations(identities.getValue("u1e")).single().unread } == 0 }
        app.compose.onNodeWithContentDescription("返回").performClick()
        app.waitForText("方便看一下报表吗")
        app.compose.onNodeWithText("李四").assert(!hasText("1"))
    }

    @Test
    fun incomingMessageShowsAndInTheBackgroundPostsANotificationThatOpensTheChat() {
        val scenario = openList()
        val (wang, me) = listOf("u3e", "u1e").map { app.state.identities.getValue(it) }
        st { push(wang, me, "text", "在吗") }
        app.waitForText("在吗")

        // Moving to CREATED puts the app in the background, so the next message must become a
        // system notification rather than only an on-screen update.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(app.env.im.foreground)
        st { push(wang, me, "text", "看下报表") }
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notifications are tagged im-notice- followed by the peer id, and their title is the
        // peer's name.
        app.waitFor { nm.activeNotifications.any { it.tag == "im-notice-u3e" } }
        val note = nm.activeNotifications.single { it.tag == "im-notice-u3e" }.notification
        assertEquals("王五", note.extras.getString("android.title"))

        scenario.moveToState(Lifecycle.State.RESUMED)
        // Delivers the notification's saved intent through onNewIntent, as a tap would while the
        // activity exists; it must open the 王五 chat and clear the notification.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, shadowOf(note.contentIntent).savedIntent) }
        app.waitForText("发消息")
        app.waitForText("看下报表")
        app.waitFor { app.env.im.activePeer.value == "u3e" && nm.activeNotifications.isEmpty() }
    }

    @Test
    fun previewsAndDownloadsAFile() {
        seedFile()
        openChat()
        fileAction("notes.txt", "预览")
        app.waitForText("会议纪要")
        app.compose.onNodeWithContentDescription("关闭").performClick()
        // Previewing saves the file under deliveries/ in the cache.
        assertEquals("会议纪要", File(ctx.cacheDir, "deliveries/notes.txt").readText())

        // The cached copy is deleted, so the download has to fetch the file again before offering
        // it through a chooser.
        File(ctx.cacheDir, "deliveries/notes.txt").delete()
        fileAction("notes.txt", "下载")
        app.waitFor { shadowOf(ctx).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(ctx).nextStartedActivity.action)
        assertEquals("会议纪要", File(ctx.cacheDir, "deliveries/notes.txt").readText())
    }

    @Test
    fun expiredFileShowsAsExpired() {
        val id = seedFile()
        // An expiresAt of 0 lies in the past, so the download must report the file as expired.
        st { blobs.getValue(id).expiresAt = 0 }
        openChat()
        fileAction("notes.txt", "下载")
        app.waitForText("已过期")
    }

    @Test
    fun forwardsAFileToAnotherColleague() {
        val id = seedFile()
        openChat()
        fileAction("notes.txt", "分享给同事")
        app.waitForText("13800000003")
        app.compose.onNodeWithText("13800000003").performClick()
        app.compose.onNodeWithText("发送").performClick()
        val file = waitSent("u3e", "file").file!!
        assertEquals("notes.txt", file.name)
        // The forwarded message gets its own file id, yet its blob must hold the same bytes as the
        // original.
        assertArrayEquals(st { blobs.getValue(id).bytes }, st { blobs.getValue(file.id).bytes })
    }

    @Test
    fun voiceInputSendsTheDictatedText() {
        // 麦克风像真设备一样按实时节奏出数据(每次 100ms 静音)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Each read waits 100 ms and leaves the buffer untouched.
                Thread.sleep(100)
                return sizeInShorts
            }
        })
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.credit("u1e")
        openChat()
        app.compose.onNodeWithContentDescription("语音输入").performClick()
        app.waitForText("听到", substring = true)
        val started = System.currentTimeMillis()
        app.waitFor { System.currentTimeMillis() - started > 600 }
        app.compose.onNodeWithText("发送").performClick()
        val said = waitSent("u2e", "text").body
        // The sent text is passed as the failure message, so a mismatch shows what was dictated.
        assertTrue(said, said.startsWith("听到"))
        app.waitForText(said)
    }
}
