/*
 * Tests voice dictation in the workspace: the compute check, the microphone permission,
 * AudioRecord capture and transcription over the StandIn server's STT WebSocket. Before each test
 * a ShadowAudioRecord source is installed that delivers PCM at real-time pace and counts every
 * sample in captured, so the final text can be checked against the exact length of audio recorded.
 * Transcripts have the form matched by heard; waitHeard polls the editable node until the seconds
 * it reports reach a threshold. userTexts reads the user events of s1, which hold 8 entries once
 * the workspace has loaded, so a ninth entry means a send.
 */
package com.veldetec.autodev.chat

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.veldetec.autodev.app.MainActivity
import com.veldetec.autodev.testing.AppRule
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** 语音听写(工作 17):工作区里点「点击开始说话」,经算力预检、麦克风权限、AudioRecord 与替身的 STT WebSocket。 */
// 整套测试里,先跑的普通 JUnit 测试会在系统类加载器上把 android.os.Build 初始化坏,Conscrypt 再读它就失败。
@RunWith(RobolectricTestRunner::class)
class VoiceDictationTest {
    @get:Rule val app = AppRule()
    private lateinit var activity: MainActivity
    /**
     * Captures the seconds value with exactly one decimal digit.
     */
    private val heard = Regex("""听到 (\d+\.\d) 秒语音""")
    /** 麦克风交出的采样数。 */
    private val captured = AtomicLong()

    @Before fun microphone() {
        // 麦克风按实时节奏给出 PCM:每次读满请求的采样数,约每 100 ms 一帧。
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // 16 samples per millisecond: a 1 600-sample read sleeps 100 ms, matching the 16
                // 000-per-second rate used in the final assertion.
                Thread.sleep(sizeInShorts / 16L)
                // Counted before returning, so a frame still being read when recording stops is
                // included in the total.
                captured.addAndGet(sizeInShorts.toLong())
                // A repeating ramp from 0 to 63×200 = 12 600, which fits in a Short and is not
                // silence.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (i % 64 * 200).toShort()
                return sizeInShorts
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
    }

    /** 让应用照常运行 [ms] 毫秒。 */
    private fun idleFor(ms: Long) = System.currentTimeMillis().let { start -> app.waitFor { System.currentTimeMillis() - start > ms } }

    private fun grantMicrophone() =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun openWorkspace(points: Double) {
        app.signIn()
        // The points given here decide whether the compute check passes; 0.0 makes it block.
        app.credit(points = points)
        app.launch().onActivity { activity = it }
        app.waitForText("官网助手")
        app.compose.onNodeWithText("官网助手").performClick()
        // Waiting for the eighth history reply means the workspace and its 8 user events have
        // loaded.
        app.waitForText("收到:历史需求 8")
    }

    private fun startDictation() {
        app.compose.onNodeWithText("点击开始说话").performClick()
        app.waitForText("发送")
    }

    /** 等到听写框里出现替身算出的部分结果,且已录够 [seconds] 秒;返回那段文字。 */
    private fun waitHeard(seconds: Double): String {
        var text = ""
        // text is assigned inside the condition so the last value read is returned; with no
        // matching node or no match it counts as 0.0 seconds.
        app.compose.waitUntil(10_000) {
            text = app.compose.onAllNodes(hasSetTextAction() and hasText("听到", substring = true)).fetchSemanticsNodes()
                .firstNotNullOfOrNull { n -> n.config.getOrNull(SemanticsProperties.EditableText)?.text }.orEmpty()
            (heard.find(text)?.groupValues?.get(1)?.toDouble() ?: 0.0) >= seconds
        }
        return text
    }

    private fun userTexts() = synchronized(app.state) {
        app.state.sessions.getValue("s1").events.filter { it.kind == "user" }.map { it.data.toString() }
    }

    @Test fun dictationShowsPartialAndFinalTextAndSendsIt() {
        grantMicrophone()
        openWorkspace(100.0)
        startDictation()
        waitHeard(0.8)
        app.compose.onNodeWithText("发送").performClick()
        app.waitForText("点击开始说话")
        // 9 is the 8 seeded user events plus the dictated one.
        app.waitFor { userTexts().size == 9 }
        val finalText = heard.find(userTexts().last())!!.value
        app.waitForText("收到:$finalText")
        // 停录时还在读的最后一帧与尾包都排在 finish 之前,全算进了结果
        assertEquals(String.format(Locale.ROOT, "听到 %.1f 秒语音", captured.get() / 16_000.0), finalText)
    }

    @Test fun editedTextIsWhatGetsSent() {
        grantMicrophone()
        openWorkspace(100.0)
        startDictation()
        waitHeard(0.6)
        app.compose.onNode(hasSetTextAction()).performTextReplacement("把首页标题改成欢迎")
        app.compose.onNodeWithText("发送").performClick()
        app.waitForText("收到:把首页标题改成欢迎")
        assertTrue("把首页标题改成欢迎" in userTexts().last())
    }

    @Test fun cancelSendsNothing() {
        grantMicrophone()
        openWorkspace(100.0)
        startDictation()
        waitHeard(0.3)
        app.compose.onNodeWithText("取消").performClick()
        app.waitForText("点击开始说话")
        idleFor(1_000)
        assertEquals(8, userTexts().size)
        // Cancelling must not charge anything: exactly 100.0 points remain.
        assertEquals(100.0, app.state.identities.getValue("u1e").points, 0.0)
    }

    @Test fun unpaidAccountGetsTheComputeDialogBeforeRecording() {
        openWorkspace(0.0)
        // Gives the prefetched compute status 2 s to arrive, so the check uses the zero-points
        // result.
        idleFor(2_000) // 工作区启动时预取的 compute-status 已回来
        app.compose.onNodeWithText("点击开始说话").performClick()
        app.waitForText("已达管理员设定的算力额度,请联系管理员调整")
        // 预检拦下:听写层没有打开,也就没有申请麦克风
        assertTrue(app.compose.onAllNodes(hasText("识别文字会实时出现在这里", substring = true)).fetchSemanticsNodes().isEmpty())
        // lastRequestedPermission may be null; orEmpty turns that into an empty list so the
        // assertion still holds.
        assertTrue(shadowOf(activity).lastRequestedPermission?.requestedPermissions.orEmpty().none { it == Manifest.permission.RECORD_AUDIO })
    }

    @Test fun fundsErrorFromTheSocketGetsTheComputeDialog() {
        grantMicrophone()
        openWorkspace(100.0)
        idleFor(2_000) // 预取的 compute-status 未拦截,预检放行
        // Points are zeroed only after the prefetch passed, so the check lets dictation start and
        // the funds error has to come from the socket.
        app.state.identities.getValue("u1e").points = 0.0
        app.compose.onNodeWithText("点击开始说话").performClick()
        app.waitForText("已达管理员设定的算力额度,请联系管理员调整")
        assertEquals(8, userTexts().size)
    }

    @Test fun deniedMicrophoneShowsTheMessage() {
        openWorkspace(100.0)
        app.compose.onNodeWithText("点击开始说话").performClick()
        app.waitFor { shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.RECORD_AUDIO) == true }
        val request = shadowOf(activity).lastRequestedPermission
        // The denial is passed straight to the activity's permission callback, as the system would
        // pass it after a refusal.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.waitForText("需要麦克风权限，请到系统设置中开启")
    }
}
