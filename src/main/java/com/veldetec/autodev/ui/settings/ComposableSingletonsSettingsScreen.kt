/*
 * Holds fixed Compose content lambdas for the settings screen: its title and back icon, the logout
 * and account-switch dialogs, the search field and the update prompt. Because they are vals of an
 * object, each lambda is created once, and every caller reuses that same instance.
 */
package com.veldetec.autodev.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsScreen {
    val settingsTitle: @Composable (() -> Unit) = { Text("设置") }
    /**
     * The back icon passes a content description so accessibility services can announce it. The
     * search icon below passes null, which marks it as decorative.
     */
    val backIcon: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回")
    }
    /**
     * The RowScope receiver fits the content slot of Material3 buttons, which lay out their
     * content in a row.
     */
    val balanceRecordsButton: @Composable RowScope.() -> Unit = { 
        Text("算力余额与消费记录") 
    }
    /**
     * The colour is read from MaterialTheme at composition, so it follows whichever colour scheme
     * is active.
     */
    val logoutButton: @Composable RowScope.() -> Unit = {
        Text("退出", color = MaterialTheme.colorScheme.error)
    }
    val logoutCancelButton: @Composable RowScope.() -> Unit = { 
        Text("取消") 
    }
    val logoutTitle: @Composable (() -> Unit) = { 
        Text("退出登录") 
    }
    /**
     * This shows the same label as logoutCancelButton but is a separate instance.
     */
    val switchCancelButton: @Composable RowScope.() -> Unit = { 
        Text("取消") 
    }
    val switchAccountText: @Composable (() -> Unit) = { 
        Text("切换账户身份") 
    }
    val searchHint: @Composable (() -> Unit) = { 
        Text("搜索身份 / 企业名") 
    }
    val searchIcon: @Composable (() -> Unit) = { 
        Icon(Icons.Outlined.Search, null) 
    }
    val updateNowButton: @Composable RowScope.() -> Unit = { 
        Text("立即更新") 
    }
    val okButton: @Composable RowScope.() -> Unit = { Text("好") }
    val laterButton: @Composable RowScope.() -> Unit = { Text("稍后") }
}
