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
     * Each value is created once when this object initializes and is then shared. None of these
     * lambdas read outside state, so their text and icons never vary between uses.
     */
    internal val `lambda$1257711035`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "设置",
        )
    }

    /**
     * The tint is read from MaterialTheme inside the lambda. It follows the theme active where the
     * icon is composed, not the theme at the time this object was created.
     */
    internal val `lambda$1700561774`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Checklist,
            contentDescription = "记事本",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val `lambda$1363912463`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChatBubbleOutline,
            contentDescription = "消息",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Empty content: wherever this slot is passed, it draws nothing.
     */
    internal val `lambda$_1467753893`: @Composable () -> Unit = {
    }

    internal val `lambda$_899299331`: @Composable () -> Unit = {
        Text(text = "全部电脑")
    }

    /**
     * Unlike the other Add icon in this object, this one has a description, so accessibility
     * services announce it.
     */
    internal val `lambda$_387956379`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = "新建 AI 员工或连接电脑",
        )
    }

    internal val `lambda$406715749`: @Composable () -> Unit = {
        Text(text = "新建 AI 员工")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     * The text placed next to it has to carry the meaning.
     */
    internal val `lambda$_913902142`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.CreateNewFolder,
            contentDescription = null,
        )
    }

    internal val `lambda$_1920668274`: @Composable () -> Unit = {
        Text(text = "连接电脑")
    }

    internal val `lambda$275858091`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
        )
    }

    internal val `lambda$1791422648`: @Composable () -> Unit = {
        Text(text = "搜索 AI 员工名 / 备注 / 电脑")
    }

    internal val `lambda$_1065491783`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    }

    /**
     * This Close icon has its own description because nothing else describes it for accessibility
     * services.
     */
    internal val `lambda$_421310989`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "清除搜索",
        )
    }

    /**
     * The RowScope receiver means this fits only a row-scoped slot. Swapping it with a plain () ->
     * Unit value will not compile.
     */
    internal val `lambda$_1270686703`: @Composable RowScope.() -> Unit = {
        Text(text = "好")
    }

    internal val `lambda$349179626`: @Composable () -> Unit = {
        Text(text = "提示")
    }

    internal val `lambda$_1479210490`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$_171604255`: @Composable () -> Unit = {
        Text(text = "连接电脑")
    }

    internal val `lambda$1149442417`: @Composable () -> Unit = {
        Text(text = "8 位配对码")
    }

    internal val `lambda$_1119422455`: @Composable RowScope.() -> Unit = {
        Text(text = "解绑")
    }

    internal val `lambda$_513647673`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$1096845953`: @Composable () -> Unit = {
        Text(text = "将删除云端会话记录并断开远程访问;电脑上的文件与终端会话不受影响。")
    }

    /**
     * Also empty; it renders nothing.
     */
    internal val `lambda$547971815`: @Composable () -> Unit = {
    }

    internal val `lambda$451915144`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$_1816746188`: @Composable RowScope.() -> Unit = {
        Text(text = "重命名")
    }

    internal val `lambda$403562717`: @Composable RowScope.() -> Unit = {
        Text(text = "岗位")
    }

    /**
     * This label is drawn in the theme's error color, unlike the plain 取消 labels that share its
     * slot type.
     */
    internal val `lambda$_1552584196`: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除 AI 员工",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$_1193233699`: @Composable RowScope.() -> Unit = {
        Text(
            text = "解绑此电脑",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$_1760145732`: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$1417477961`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$_1569883100`: @Composable () -> Unit = {
        Text(text = "重命名 AI 员工")
    }

    internal val `lambda$1062079210`: @Composable () -> Unit = {
        Text(text = "AI 员工名称")
    }

    internal val `lambda$1777265996`: @Composable RowScope.() -> Unit = {
        Text(text = "删除")
    }

    internal val `lambda$_1911926518`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$_301432892`: @Composable () -> Unit = {
        Text(text = "将停止该 AI 员工的会话并从电脑上注销工作区登记;电脑上的文件不会被删除(电脑需在线)。")
    }

    internal val `lambda$_1552138483`: @Composable RowScope.() -> Unit = {
        Text(
            text = "移除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$_946363701`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$664129925`: @Composable () -> Unit = {
        Text(text = "仅移除你对该 AI 员工的访问权限,AI 员工本身与其他成员不受影响;需要时可请机器管理人(认领人)重新分享。")
    }

    internal val `lambda$_586575666`: @Composable RowScope.() -> Unit = {
        Text(
            text = "仍要删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$19199116`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda$1629692742`: @Composable () -> Unit = {
        Text(text = "删除后成员将立即失去访问权限,进行中的会话也会停止;电脑上的文件不会被删除(电脑需在线)。")
    }

    internal val `lambda$_1202693671`: @Composable RowScope.() -> Unit = {
        Text(text = "清除筛选")
    }
}
