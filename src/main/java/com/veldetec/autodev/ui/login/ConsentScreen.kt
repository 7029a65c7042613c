/*
 * Shows the first-launch consent page: a heading, a notice that messages, voice transcripts,
 * images and files go to the server for AI processing, a link that opens the privacy policy, and
 * an agree button. The screen keeps no state of its own, and what follows agreement is left
 * entirely to onAgree.
 */
package com.veldetec.autodev.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.veldetec.autodev.net.ApiConfig

/** 首次启动：AI 数据使用授权，同意后才进入登录。 */
@Composable
fun ConsentScreen(onAgree: () -> Unit) {
    // Read from the composition so the policy link can hand its address to the platform's URI
    // opener.
    val uriHandler = LocalUriHandler.current
    // The Scaffold padding is applied first, then scrolling, then the 24dp inset inside the
    // scrolling area, so long text stays reachable on small screens.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("AI 数据使用授权", style = MaterialTheme.typography.headlineSmall)
            Text(
                "你发给 AI 员工的消息、语音转写、图片与文件会发送到服务端，并交由 AI 模型处理以完成任务。" +
                    "继续使用即表示你同意按隐私政策处理这些数据。",
                style = MaterialTheme.typography.bodyMedium,
            )
            // 隐私政策在浏览器中打开
            TextButton(onClick = { uriHandler.openUri(ApiConfig.PRIVACY_POLICY_URL) }) { Text("查看隐私政策") }
            // Only this button calls onAgree; opening the policy does not count as agreeing.
            Button(onClick = onAgree, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("同意并继续") }
        }
    }
}
