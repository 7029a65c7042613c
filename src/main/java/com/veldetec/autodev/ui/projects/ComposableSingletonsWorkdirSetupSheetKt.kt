/*
 * Holds fixed composable lambdas for the working-directory setup sheet: a delete icon, add and
 * skip button labels, the sheet title and two lambdas that emit nothing.
 */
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
  /**
   * Emits no UI at all; it fills a required composable slot with nothing.
   */
  internal val emptyContent: @Composable () -> Unit = {
  }

  /**
   * This icon carries its own content description, likely because no text sits beside it, and uses
   * the theme's error color.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = "删除",
        tint = MaterialTheme.colorScheme.error
    )
  }

  /**
   * A 2 dp end padding on the icon spaces it from the text instead of a Spacer.
   */
  internal val addWorkdirButton: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = null,
        modifier = Modifier.padding(end = 2.dp)
    )
    Text(
        text = "添加工作目录"
    )
  }

  internal val emptyConfirmButton: @Composable () -> Unit = {
  }

  internal val skipButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "跳过"
    )
  }

  internal val setupWorkdirTitle: @Composable () -> Unit = {
    Text(
        text = "设置工作目录"
    )
  }
}
