/*
 * Holds fixed composable lambdas for the new-project dialog: button labels (reselect computer,
 * cancel, retry, configure, add working directory), a name hint and a note shown when the folder
 * list is truncated. Each value is created once on the object, so every use gets the same lambda
 * instance. None takes parameters; they only emit Material 3 Text and Icon nodes.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsNewProjectDialogKt {
  /**
   * The RowScope receiver means this can only be invoked where a Row scope is provided.
   */
  internal val reselectMachineButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "重选电脑"
    )
  }

  internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "取消"
    )
  }

  internal val retryMachinesButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "重试"
    )
  }

  /**
   * The 16 dp icon has no content description, so the text is its accessible label; a 4 dp spacer
   * keeps them apart.
   */
  internal val configureButton: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Settings,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(
        modifier = Modifier.width(4.dp)
    )
    Text(
        text = "去配置"
    )
  }

  /**
   * Unlike the button labels it has no receiver, so it can fill a slot that provides no RowScope.
   */
  internal val nameHint: @Composable () -> Unit = {
    Text(
        text = "AI 员工名称,如:官网改版"
    )
  }

  /**
   * Unlike configureButton, no spacer separates the icon from the text.
   */
  internal val addWorkdirButton: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.CreateNewFolder,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Text(
        text = "添加工作目录"
    )
  }

  /**
   * Same text as retryMachinesButton but a separate instance.
   */
  internal val retryFoldersButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "重试"
    )
  }

  /**
   * Color and type style come from MaterialTheme at composition, so the note follows theme
   * changes; the LazyItemScope receiver ties it to lazy list items.
   */
  internal val truncatedNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "文件夹过多已截断,可换到更精确的工作目录",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
  }
}
