/*
 * Holds fixed icon and text slot lambdas for the notebook screens: back and manage icons, rename
 * and delete menu labels, dialog titles and button labels, and a swipe-to-delete background.
 * Callers pass these values as slot arguments to Material 3 components instead of building new
 * lambdas inline. Values typed with a RowScope receiver fit slots that run inside a Row, such as
 * button content, while the rest are plain slots. Colours come from MaterialTheme each time a
 * lambda runs, so they follow the current theme.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Composable 的单例缓存。
 *
 * 这些 lambda 不捕获外部状态，因此可以安全地以 @Composable val 形式复用。
 */
internal object ComposableSingletons {

    /**
     * The content description lets screen readers announce the back action.
     */
    val arrowBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
    }

    val moreVertIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, contentDescription = "管理记事本")
    }

    val renameText: @Composable () -> Unit = { Text("改名") }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it
     * and rely on the text beside it.
     */
    val editIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = null)
    }

    /**
     * The error colour marks the delete menu label as destructive, matching deleteIcon.
     */
    val deleteText: @Composable () -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }

    val okText: @Composable RowScope.() -> Unit = {
        Text("好")
    }

    val hintText: @Composable () -> Unit = { Text("提示") }

    val saveText: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val renameNotebookText: @Composable () -> Unit = { Text("重命名记事本") }

    val notebookTitleText: @Composable () -> Unit = { Text("记事本标题") }

    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val deleteWarningText: @Composable () -> Unit =
        { Text("该记事本的全部条目将一并删除。") }

    val saveButtonText: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    val cancelEditText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val editEntryText: @Composable () -> Unit = { Text("编辑条目") }

    val entryContentText: @Composable () -> Unit = { Text("条目内容") }

    /**
     * Clip comes before background so the 10% error tint stays inside the rounded corners. Padding
     * comes after background, so the tint still fills the padded strip and the icon sits 20dp from
     * the end edge.
     */
    val swipeDeleteContent: @Composable RowScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.error.copy(alpha = 0.10f))
                .padding(end = 20.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike deleteIcon, this icon carries its own description because no text label sits
            // next to it.
            Icon(
                Icons.Filled.Delete,
                contentDescription = "删除",
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
}
