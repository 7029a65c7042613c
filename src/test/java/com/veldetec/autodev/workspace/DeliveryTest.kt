package com.veldetec.autodev.workspace

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.veldetec.autodev.testing.AppRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** 文件交付(任务 15):对话流里的交付卡片 → 下载、预览、分享、转发。 */
@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    @get:Rule val app = AppRule()
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    /** 已充值的账号在新会话里点名一个文件,替身答完附上它的交付卡片。 */
    private fun deliver(request: String, name: String) {
        // Without credit the send stops at the compute gate, as
        // sendGatesShowTheComputeAndConcurrencyDialogs in WorkspaceTest shows.
        app.credit()
        app.openWorkspace(app.newSession())
        app.waitForText("发送第一条消息开始")
        app.send(request)
        app.waitForText(name)
    }

    @Test fun textFileDownloadsAndItsPreviewShowsItsText() {
        deliver("写一个 notes.txt", "notes.txt")
        app.click("预览")
        app.waitForText("# notes.txt\n\n写一个 notes.txt\n")
        assertEquals("# notes.txt\n\n写一个 notes.txt\n", File(context.cacheDir, "deliveries/notes.txt").readText())
    }

    @Test fun markdownFileRenders() {
        deliver("写 readme.md,**加粗**", "readme.md")
        app.click("预览")
        // The asterisks around 加粗 are gone, so the markdown was rendered rather than shown raw.
        app.waitForText("写 readme.md,加粗")
    }

    @Test fun downloadSharesTheFileThroughTheChooser() {
        deliver("写一个 notes.txt", "notes.txt")
        app.click("下载")
        lateinit var chooser: Intent
        app.compose.waitUntil(10_000) {
            app.compose.waitForIdle()
            // Robolectric's nextStartedActivity removes each intent it returns, so the loop keeps
            // reading until a chooser appears or the wait times out.
            chooser = shadowOf(context).nextStartedActivity ?: return@waitUntil false
            chooser.action == Intent.ACTION_CHOOSER
        }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.veldetec.autodev.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("/notes.txt"))
    }

    @Test fun forwardReachesTheColleague() {
        deliver("写一个 notes.txt", "notes.txt")
        app.click("转发")
        app.waitForText("李四")
        app.click("李四")
        app.click("确认")
        app.compose.waitUntil(10_000) {
            app.compose.waitForIdle()
            synchronized(app.state) { app.state.im.any { it.from == "u1e" && it.to == "u2e" && it.file?.name == "notes.txt" } }
        }
    }

    @Test fun expiredFileShowsTheServersMessage() {
        deliver("写一个 notes.txt", "notes.txt")
        synchronized(app.state) { app.state.blobs.filterKeys { it.startsWith("d/") }.values.forEach { it.expiresAt = 0 } }
        app.click("预览")
        app.waitForText("文件已过期")
    }

    /** Robolectric 的 WebView 不执行脚本:只核对交给 WebView 的页面引用了 assets/preview 里的解析脚本。 */
    @Test fun officePreviewHandsTheWebViewTheBundledScript() {
        deliver("导出 data.csv", "data.csv")
        app.click("预览")
        app.compose.waitUntil(10_000) { app.compose.waitForIdle(); webViews().isNotEmpty() }
        val page = shadowOf(webViews().single()).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/preview/", page.baseUrl)
        assertTrue(page.data.contains("<script src=\"xlsx.full.min.js\"></script>"))
        // Reading one byte proves that the script the page names is bundled in the app's assets.
        context.assets.open("preview/xlsx.full.min.js").use { assertTrue(it.read() >= 0) }
    }

    /** 各窗口(含预览弹层)里的 WebView。 */
    private fun webViews(): List<WebView> = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java))
        .views.flatMap { it.tree() }.filterIsInstance<WebView>()

    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.tree() }.orEmpty())
}
