/*
 * Provides the session sheet's fixed dialog, button and swipe-background contents as lambdas held
 * in one object, so callers receive the same instance on every recomposition. Values typed with a
 * RowScope receiver can only be invoked inside a row-style content slot, such as a button's
 * content.
 */
package com.veldetec.autodev.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

object `ComposableSingletons$SessionSheetKt` {
  val deleteSessionTitle: @Composable () -> Unit =
      {
          Text("删除会话")
      }
  /**
   * The 16 dp icon has no content description because the 新建 text beside it already labels the
   * button. The padded Spacer adds a 4 dp gap between icon and text.
   */
  val newSessionButton: @Composable RowScope.() -> Unit =
      {
          Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
          Spacer(modifier = Modifier.padding(start = 4.dp))
          Text("新建")
      }
  // Background shown behind a session row while it is swiped away
  val swipeDeleteBackground: @Composable RowScope.() -> Unit =
      {
          Row(
              modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(
                    color = MaterialTheme.colorScheme.error.copy(alpha = 0.1f),
                )
                .padding(end = 20.dp),
              horizontalArrangement = Arrangement.End,
              verticalAlignment = Alignment.CenterVertically,
          ) {
              // Arrangement.End plus the 20 dp end padding keep the icon 20 dp in from the
              // trailing edge. The 10 dp rounded clip shapes the error tint, drawn at 10% alpha.
              Icon(
                  Icons.Filled.Delete,
                  contentDescription = "删除",
                  tint = MaterialTheme.colorScheme.error,
              )
          }
      }
  /**
   * Error color marks this as the destructive choice and matches the red-tinted swipe background.
   */
  val deleteButton: @Composable RowScope.() -> Unit =
      {
          Text("删除", color = MaterialTheme.colorScheme.error)
      }
  val cancelButton: @Composable RowScope.() -> Unit =
      { Text("取消") }
}
