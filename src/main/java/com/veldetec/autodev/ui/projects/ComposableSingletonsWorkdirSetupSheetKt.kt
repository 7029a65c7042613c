package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsWorkdirSetupSheetKt {
  internal val `lambda$532735050`: @Composable () -> Unit = {
    Unit
  }

  /**
   * This icon stands alone with no text, so it carries its own "删除" description. The error tint
   * marks the action as destructive.
   */
  internal val `lambda$1275871445`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = "删除",
        tint = MaterialTheme.colorScheme.error
    )
    Unit
  }

  /**
   * The description is null because the adjacent text labels the button. The 2.dp end padding
   * separates the icon from the label.
   */
  internal val `lambda$-240441810`: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = null,
        modifier = Modifier.padding(end = 2.dp)
    )
    Text(
        text = "添加工作目录"
    )
    Unit
  }

  internal val `lambda$-1190874484`: @Composable () -> Unit = {
    Unit
  }

  internal val `lambda$-1770885685`: @Composable RowScope.() -> Unit = {
    Text(
        text = "跳过"
    )
    Unit
  }

  internal val `lambda$143889296`: @Composable () -> Unit = {
    Text(
        text = "设置工作目录"
    )
    Unit
  }
}
