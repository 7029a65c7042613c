/*
 * Hosts the whole Compose UI in one activity. Every intent, whether it arrives at launch or later,
 * is handed to the notices and IM stores, and RootNav is rendered with the shared environment.
 */
package com.veldetec.autodev.app

import android.os.Bundle
import android.content.Intent
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.veldetec.autodev.ui.theme.WudaoTheme

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast requires the application to be App. The environment comes from it, so every
        // activity instance uses the same stores.
        val env = (application as App).env
        // 冷启动/点击通知进入：处理启动意图
        env.notices.consumeIntent(intent)
        env.im.consumeIntent(intent)
        setContent {
            // 固定浅色主题
            WudaoTheme(darkTheme = false) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    RootNav(env)
                }
            }
        }
    }

    // Activity 已存在时收到的新意图同样交给各 store 处理
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see this one instead of the
        // launch intent.
        setIntent(intent)
        (application as App).env.notices.consumeIntent(intent)
        (application as App).env.im.consumeIntent(intent)
    }
}
