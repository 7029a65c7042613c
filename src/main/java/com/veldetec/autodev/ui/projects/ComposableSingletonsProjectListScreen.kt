/*
 * Holds fixed icon and text blocks for a list screen and its dialogs, each stored once as a
 * composable lambda in an object, so callers pass the same instance on every recomposition and
 * receivers can treat that argument as unchanged. None of the lambdas takes parameters. The only
 * state they read is the current MaterialTheme colors, plus the ambient content color for icons
 * and texts without an explicit color. Items with a RowScope receiver fit row-content slots such
 * as Material button content, while the plain ones fit title, label, icon and text slots.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 项目列表页中不依赖外部状态的图标/文字内容块, 以单例形式复用 */
internal object ComposableSingletonsProjectListScreen {
    /**
     * No tint is given, so Icon falls back to the surrounding content color instead of the
     * onSurfaceVariant tint used by the next two icons.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "设置",
        )
    }

    /**
     * The tint is looked up from MaterialTheme each time the lambda runs, so it follows whichever
     * color scheme is in effect where the slot is placed.
     */
    internal val notebooksIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Checklist,
            contentDescription = "记事本",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val messagesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChatBubbleOutline,
            contentDescription = "消息",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Emits no UI at all; a slot given this lambda is filled but shows nothing.
     */
    internal val emptyTitle: @Composable () -> Unit = {
    }

    internal val allMachinesLabel: @Composable () -> Unit = {
        Text(text = "全部电脑")
    }

    /**
     * Uses the same Add vector as connectMachineIcon but carries a description, so accessibility
     * services announce it; the icons below with a null description are treated as decorative and
     * skipped.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = "新建 AI 员工或连接电脑",
        )
    }

    internal val newProjectText: @Composable () -> Unit = {
        Text(text = "新建 AI 员工")
    }

    internal val newProjectIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.CreateNewFolder,
            contentDescription = null,
        )
    }

    internal val connectMachineText: @Composable () -> Unit = {
        Text(text = "连接电脑")
    }

    internal val connectMachineIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
        )
    }

    internal val searchHint: @Composable () -> Unit = {
        Text(text = "搜索 AI 员工名 / 备注 / 电脑")
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    }

    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "清除搜索",
        )
    }

    /**
     * The RowScope receiver lets this be passed straight as the content of Material buttons, whose
     * content parameter is a RowScope lambda.
     */
    internal val okButton: @Composable RowScope.() -> Unit = {
        Text(text = "好")
    }

    internal val hintTitle: @Composable () -> Unit = {
        Text(text = "提示")
    }

    internal val cancelConnectButton: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val connectMachineTitle: @Composable () -> Unit = {
        Text(text = "连接电脑")
    }

    internal val pairingCodeLabel: @Composable () -> Unit = {
        Text(text = "8 位配对码")
    }

    internal val unbindButton: @Composable RowScope.() -> Unit = {
        Text(text = "解绑")
    }

    internal val cancelUnbindButton: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val unbindWarningText: @Composable () -> Unit = {
        Text(text = "将删除云端会话记录并断开远程访问;电脑上的文件与终端会话不受影响。")
    }

    /**
     * Unlike the button items around it, this has no RowScope receiver and draws nothing, so it
     * only fits slots typed as a plain composable lambda.
     */
    internal val emptyConfirmButton: @Composable () -> Unit = {
    }

    internal val cancelManageButton: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val renameButton: @Composable RowScope.() -> Unit = {
        Text(text = "重命名")
    }

    internal val postsButton: @Composable RowScope.() -> Unit = {
        Text(text = "岗位")
    }

    /**
     * The scheme's error color marks destructive actions; the plain cancel items keep the default
     * content color.
     */
    internal val deleteProjectButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除 AI 员工",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val unbindMachineButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "解绑此电脑",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val leaveButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The several cancel items render identical text but are separate instances, so editing one
     * changes only the places that pass that particular field.
     */
    internal val cancelRenameButton: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val renameTitle: @Composable () -> Unit = {
        Text(text = "重命名 AI 员工")
    }

    internal val projectNameLabel: @Composable () -> Unit = {
        Text(text = "AI 员工名称")
    }

    internal val deleteButton: @Composable RowScope.() -> Unit = {
        Text(text = "删除")
    }

    internal val cancelDeleteButton: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val deleteWarningText: @Composable () -> Unit = {
        Text(text = "将停止该 AI 员工的会话并从电脑上注销工作区登记;电脑上的文件不会被删除(电脑需在线)。")
    }

    internal val removeButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "移除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val cancelLeaveButton: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val leaveWarningText: @Composable () -> Unit = {
        Text(text = "仅移除你对该 AI 员工的访问权限,AI 员工本身与其他成员不受影响;需要时可请机器管理人(认领人)重新分享。")
    }

    internal val deleteAnywayButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "仍要删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val cancelDeleteAgainButton: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val deleteAgainWarningText: @Composable () -> Unit = {
        Text(text = "删除后成员将立即失去访问权限,进行中的会话也会停止;电脑上的文件不会被删除(电脑需在线)。")
    }

    /**
     * Drawn in the default content color, unlike the error-colored removal actions above.
     */
    internal val clearFilterButton: @Composable RowScope.() -> Unit = {
        Text(text = "清除筛选")
    }
}
