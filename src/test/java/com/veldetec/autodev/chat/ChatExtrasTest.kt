/*
 * Exercises the workspace chat's extras through MainActivity: image, document and camera
 * attachments, refusal to send during an upload, @-path completion, notebook injection, question
 * cards and /rewind. openWorkspace signs in, adds credit, launches, opens the 官网助手 project and
 * switches from voice to keyboard input, and keeps the activity so that pickers can be answered
 * through its shadow. Files are written under the cache's camera/ folder, turned into content Uris
 * by the app's FileProvider, and returned with receiveResult. An upload counts as done once the
 * server holds a blob with identical bytes. What was sent is read back from the user events of
 * session s1.
 */
package com.veldetec.autodev.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.veldetec.autodev.app.MainActivity
import com.veldetec.autodev.model.OssLimits
import com.veldetec.autodev.standin.Blob
import com.veldetec.autodev.store.notebookInjectionText
import com.veldetec.autodev.testing.AppRule
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** 聊天附加功能(工作 12–14):附件、@路径、记事本注入、问题卡、回退,经 MainActivity 对替身服务端。 */
// 整套测试里,先跑的普通 JUnit 测试会在系统类加载器上把 android.os.Build 初始化坏,Conscrypt 再读它就失败。
@RunWith(RobolectricTestRunner::class)
class ChatExtrasTest {
    @get:Rule val app = AppRule()
    private lateinit var activity: MainActivity

    /**
     * A getter, so each use queries the single editable node again after recomposition.
     */
    private val input get() = app.compose.onNode(hasSetTextAction())
    /**
     * The plus button is found as a button without a content description; onNode fails if any
     * other such button shows at the same time.
     */
    private val plusButton = SemanticsMatcher("无描述的按钮") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            it.config.getOrNull(SemanticsProperties.ContentDescription) == null
    }


    private fun openWorkspace() {
        app.signIn()
        app.credit()
        // The activity is kept so that shared and pick can reach its cacheDir and its shadow.
        app.launch().onActivity { activity = it }
        app.waitForText("官网助手")
        app.compose.onNodeWithText("官网助手").performClick()
        app.waitForText("点击开始说话")
        // The workspace opens in voice mode, so the keyboard toggle must be pressed before the
        // text field exists.
        app.compose.onNodeWithContentDescription("键盘输入").performClick()
        app.waitForText("描述要做的工作")
    }

    private fun menu(item: String) {
        app.compose.onNode(plusButton).performClick()
        // Matches by substring, so item only needs to be part of the menu label.
        app.waitForText(item, substring = true)
        app.compose.onNodeWithText(item, substring = true).performClick()
    }

    private fun send(text: String) {
        input.performTextInput(text)
        input.performImeAction()
    }

    /** 放进缓存 camera/ 的文件经应用的 FileProvider 给出 content Uri,即选择器交回的那种。 */
    private fun shared(name: String, bytes: ByteArray): Uri {
        // mkdirs creates camera/ when it is missing; an existing file with the same name is
        // overwritten.
        val file = File(activity.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
    }

    /** 把刚启动的选择器当作已返回 [uri]。 */
    private fun pick(uri: Uri) {
        // Takes the oldest unanswered start-for-result request off the queue, so a menu step that
        // opened a picker must come first.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Encodes an 8×8 RGB image as PNG, giving real image bytes that also identify the upload among
     * the server's blobs.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /**
     * Searches every blob for identical bytes and returns its key and blob, or null while none
     * matches.
     */
    private fun uploaded(bytes: ByteArray): Pair<String, Blob>? =
        synchronized(app.state) { app.state.blobs.entries.firstOrNull { it.value.bytes.contentEquals(bytes) }?.toPair() }

    private fun waitUploaded(bytes: ByteArray): Pair<String, Blob> {
        // Allows 30 s for the blob to appear, then also waits for the 附件上传中 indicator to clear so
        // that a later send is not refused.
        app.waitFor(30_000) { uploaded(bytes) != null }
        app.waitFor { app.compose.onAllNodes(hasText("附件上传中", substring = true)).fetchSemanticsNodes().isEmpty() }
        return uploaded(bytes)!!
    }

    private fun userEvents() = synchronized(app.state) {
        // data!! requires every user event in s1 to carry data.
        app.state.sessions.getValue("s1").events.filter { it.kind == "user" }.map { it.data!!.jsonObject }
    }

    @Test fun imageFromPhotoPickerUploadsAndIsSentWithItsKey() {
        openWorkspace()
        menu("添加图片")
        val bytes = png()
        pick(shared("shot.png", bytes))
        val (key, blob) = waitUploaded(bytes)
        assertEquals("image/png", blob.mime)
        send("看看这张图")
        app.waitForText("图片 1 张", substring = true)
        // Each image entry is a URL; the part after the last /oss/ must equal the uploaded blob's
        // key.
        val images = userEvents().last()["images"]!!.jsonArray.map { it.jsonPrimitive.content.substringAfterLast("/oss/") }
        assertEquals(listOf(key), images)
    }

    @Test fun documentFromDocumentPickerUploadsWithItsMimeAndIsSent() {
        openWorkspace()
        menu("添加文档")
        val bytes = "# 周报\n本周完成登录页。\n".toByteArray()
        pick(shared("周报.md", bytes))
        val (_, blob) = waitUploaded(bytes)
        assertEquals(OssLimits.docMimeOf("周报.md"), blob.mime)
        send("整理一下")
        app.waitForText("附件 周报.md(${bytes.size} 字节)", substring = true)
    }

    @Test fun cameraPhotoIsUploadedFromTheTakePictureResult() {
        // The camera feature is declared before the workspace opens, so it is already set when the
        // menu is built.
        shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        openWorkspace()
        menu("拍摄照片")
        val bytes = png()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
        // The capture request carries an output Uri; the test writes the PNG there and returns
        // RESULT_OK with no data intent, and the upload must still appear, named photo.jpg.
        @Suppress("DEPRECATION") val out = started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(out)!!.use { it.write(bytes) }
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null)
        val (_, blob) = waitUploaded(bytes)
        assertEquals("photo.jpg", blob.name)
    }

    @Test fun sendWhileAnAttachmentIsStillUploadingIsRefused() {
        openWorkspace()
        menu("添加文档")
        val bytes = "草稿".toByteArray()
        // 持有替身的状态锁,上传票据的请求就停在服务端,附件一直处于上传中。
        synchronized(app.state) {
            pick(shared("draft.txt", bytes))
            app.waitForText("附件上传中", substring = true)
            send("现在就发")
            app.waitForText("附件还在上传中,请稍候再发送")
        }
        waitUploaded(bytes)
        // The refused text must never reach the server as a user event.
        assertTrue(userEvents().none { "现在就发" in it.toString() })
    }

    @Test fun typingAtOpensTheFilePickerAndInsertsThePath() {
        openWorkspace()
        input.performTextInput("看 @")
        app.waitForText("src/index.html")
        app.compose.onNodeWithText("src/index.html").performClick()
        // Choosing the path replaces the typed @ with @src/index.html followed by a space.
        app.waitFor { app.compose.onAllNodes(hasSetTextAction() and hasText("看 @src/index.html ")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun notebookPickedFromThePickerIsInjectedAndSent() {
        openWorkspace()
        menu("插入记事本")
        app.waitForText("本周需求")
        app.compose.onNodeWithText("本周需求").performClick()
        app.waitForText("[记事本·本周需求]")
        // Only the IME action is sent, because the picked notebook has already put its marker into
        // the input.
        input.performImeAction()
        app.waitForText("按记事本「本周需求」执行 2 条", substring = true)
        val nb = synchronized(app.state) { app.state.identities.getValue("u1e").notebooks.first { it.id == "nb1" } }
        // The sent text must equal notebookInjectionText for the server's nb1, and sending moves
        // that notebook to executing.
        assertEquals(notebookInjectionText(nb), userEvents().last()["text"]!!.jsonPrimitive.content)
        assertEquals("executing", nb.status)
    }

    @Test fun questionCardAnswerIsRecorded() {
        openWorkspace()
        send("用红色还是蓝色？")
        app.waitForText("等待作答")
        // Selecting an option alone records nothing; the 提交 click sends it, after which the card
        // shows 已确认.
        app.compose.onNodeWithText("蓝色").performClick()
        app.compose.onNodeWithText("提交").performClick()
        app.waitForText("已确认")
        app.waitForText("你的回答:蓝色", substring = true)
    }

    @Test fun rewindToACheckpointBringsThePromptBackAsDraft() {
        openWorkspace()
        send("/rewind")
        app.waitForText("回退到检查点")
        // Picks the checkpoint node that carries both the prompt text and the rewind action.
        app.compose.onNode(hasText("历史需求 5") and hasText("⟲ 回退")).performClick()
        app.waitFor { app.compose.onAllNodes(hasSetTextAction() and hasText("历史需求 5")).fetchSemanticsNodes().isNotEmpty() }
        // Rewinding puts the prompt back into the input as a draft without sending it again.
        assertTrue(userEvents().none { "历史需求 5" in it.toString() })
    }
}
