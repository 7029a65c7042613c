/*
 * Keeps fixed labels and slot contents for directory-navigation controls as composable lambdas in
 * object fields, so every caller shares one instance. Button contents run in RowScope, list
 * placeholders in LazyItemScope, and plain labels take no receiver. None reads outside state, so
 * no call order is needed.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsMachineDirBrowser {

  val absolutePathLabel: @Composable () -> Unit = {
    Text("机器上的绝对路径")
  }

  /**
   * The icon is 16 dp with no content description, so accessibility services read only the text
   * beside it; the home and new-folder contents work the same way.
   */
  val parentLevelButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.KeyboardArrowUp,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Text("上一级")
  }

  val homeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Home,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Text("主目录")
  }

  val jumpLabel: @Composable RowScope.() -> Unit = {
    Text("跳转")
  }

  val newFolderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.CreateNewFolder,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Text("新建文件夹")
  }

  val backToHomeLabel: @Composable RowScope.() -> Unit = {
    Text("回到主目录")
  }

  /**
   * Small, muted text styled from MaterialTheme, used as a list item when the listing has no
   * entries.
   */
  val emptyDirectoryItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      "空目录",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * A list item telling the user that entries were cut off, with directories kept first, and
   * suggesting a more exact path above.
   */
  val truncatedItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      "条目过多已截断(目录优先保留),可在上方输入更精确的路径",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  val newFolderTitle: @Composable () -> Unit = {
    Text("新建文件夹")
  }

  val folderNameLabel: @Composable () -> Unit = {
    Text("文件夹名称")
  }
}
