/*
 * Supplies the workspace screen's fixed top-bar icons, an empty slot, a dialog title and dialog
 * button labels as lambdas held in one object. Each caller therefore reuses the same instance
 * across recompositions. The icons' Chinese content descriptions give screen readers a spoken name
 * for each.
 */
package com.veldetec.autodev.ui.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

object `ComposableSingletons$WorkspaceScreenKt` {
  // Intentionally empty slot content
  val emptyContent: @Composable () -> Unit =
      {
      }
  val backIcon: @Composable () -> Unit =
      {
          Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
      }
  /**
   * Only this icon is tinted with the theme primary color. The other icons take the default
   * content color from their container.
   */
  val sessionsIcon: @Composable () -> Unit =
      {
          Icon(
              Icons.Filled.Menu,
              contentDescription = "会话",
              tint = MaterialTheme.colorScheme.primary,
          )
      }
  val previewIcon: @Composable () -> Unit =
      {
          Icon(Icons.Outlined.Public, contentDescription = "预览")
      }
  val okButton: @Composable RowScope.() -> Unit =
      { Text("好") }
  val hintTitle: @Composable () -> Unit =
      {
          Text("提示")
      }
  /**
   * Uses hard-coded white instead of a theme color, so the label stays white in light and dark
   * themes and depends on the caller's button fill for contrast.
   */
  val confirmButton: @Composable RowScope.() -> Unit =
      {
          Text("确认", color = Color.White, fontWeight = FontWeight.SemiBold)
      }
  val cancelButton: @Composable RowScope.() -> Unit =
      { Text("取消") }
  /**
   * Styled like the confirm label, white and SemiBold, unlike the plain ok and cancel labels.
   */
  val gotItButton: @Composable RowScope.() -> Unit =
      {
          Text("知道了", color = Color.White, fontWeight = FontWeight.SemiBold)
      }
}
