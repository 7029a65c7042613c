// 启动(start):像用户那样打开应用。启动替身服务端,在 Robolectric 下以 App 启动 MainActivity(经 RootNav),
// 打印屏幕上的文字:首次安装先是 AI 数据授权页;同意后用示例账号(README)密码登录,再打印项目列表。
// 运行:mvn -B test -Dtest=StartApp(类名不以 Test 结尾,平常的 mvn test 不跑它)。
package com.veldetec.autodev.standin

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.veldetec.autodev.app.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    // 界面协程如在设备上一样于主线程续跑:续跑排进测试调度器,由 waitUntil 在主线程推进(见 AppRule)
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStandIn.install()
    }

    @Test fun start() {
        val server = StandInServer()
        System.setProperty("autodev.server", server.baseUrl)
        try {
            ActivityScenario.launch(MainActivity::class.java)
            show("同意并继续")
            click("同意并继续")
            click("密码登录")
            compose.onNodeWithText("手机号").performTextReplacement(StandIn.PHONE)
            compose.onNodeWithText("密码").performTextReplacement(StandIn.PASSWORD)
            click("登录")
            show("官网助手")
        } finally {
            System.clearProperty("autodev.server")
            server.stop()
        }
    }

    private fun click(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    /** 等 [text] 出现,再按语义树的顺序打印屏幕上的文字(图标打印其说明,放在方括号里)。 */
    private fun show(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        println("──── 屏幕 ────")
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let(::println)
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
