/*
 * Holds fixed composable lambdas for the messages screen's title, toolbar icons, delete-session
 * dialog and search field. Each is an object property, so it is built once and callers reuse the
 * same instance on every recomposition. The two dialog button labels take a RowScope receiver so
 * they can be passed straight in as button content.
 */
package com.veldetec.autodev.ui.im

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsImListScreen {

    val messageTitle: @Composable () -> Unit = {
        Text("消息")
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
    }

    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = "发起新会话")
    }

    val deleteSessionText: @Composable () -> Unit = {
        Text("删除会话", color = MaterialTheme.colorScheme.error)
    }

    /**
     * A null contentDescription makes this icon decorative for accessibility services, so the
     * visible delete text has to carry the meaning.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }

    // TextButton content
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    // TextButton content
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * The warning only describes deletion syncing and the 7-day file expiry; no such logic runs
     * here.
     */
    val deleteWarningText: @Composable () -> Unit = {
        Text("聊天记录将被删除,对方设备上也会同步消失;已发送文件按原发送时间 7 天过期。")
    }

    val searchHintText: @Composable () -> Unit = {
        Text("搜索同事")
    }

    /**
     * Decorative like the delete icon; only the clear-search icon gets a spoken description.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "清除搜索")
    }
}
