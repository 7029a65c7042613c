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

/**
 * Slot lambdas are stored once here, so callers always get the same instance and Compose can skip
 * recomposing unchanged slots.
 */
object `ComposableSingletons$WorkspaceScreenKt` {
  // Intentionally empty slot content
  private val `lambda$350607792`: @Composable () -> Unit =
      {
      }
  private val `lambda$122595244`: @Composable () -> Unit =
      {
          Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
      }
  /**
   * Only this icon sets a tint (primary); the other icons here keep Icon's default tint.
   */
  private val `lambda$1110690581`: @Composable () -> Unit =
      {
          Icon(
              Icons.Filled.Menu,
              contentDescription = "会话",
              tint = MaterialTheme.colorScheme.primary,
          )
      }
  private val `lambda$1220567006`: @Composable () -> Unit =
      {
          Icon(Icons.Outlined.Public, contentDescription = "预览")
      }
  private val `lambda$-614679264`: @Composable RowScope.() -> Unit =
      { Text("好") }
  private val `lambda$-525950279`: @Composable () -> Unit =
      {
          Text("提示")
      }
  /**
   * Fixed white rather than a theme color, so it stays white in dark theme too. The hosting
   * button's container must contrast with white.
   */
  private val `lambda$-1713564941`: @Composable RowScope.() -> Unit =
      {
          Text("确认", color = Color.White, fontWeight = FontWeight.SemiBold)
      }
  private val `lambda$643417841`: @Composable RowScope.() -> Unit =
      { Text("取消") }
  private val `lambda$781712222`: @Composable RowScope.() -> Unit =
      {
          Text("知道了", color = Color.White, fontWeight = FontWeight.SemiBold)
      }

  /**
   * Each getter returns the stored instance and never builds a new lambda per call.
   */
  fun `getLambda$-1713564941$app_release`(): @Composable RowScope.() -> Unit = `lambda$-1713564941`

  fun `getLambda$-525950279$app_release`(): @Composable () -> Unit = `lambda$-525950279`

  fun `getLambda$-614679264$app_release`(): @Composable RowScope.() -> Unit = `lambda$-614679264`

  fun `getLambda$1110690581$app_release`(): @Composable () -> Unit = `lambda$1110690581`

  fun `getLambda$1220567006$app_release`(): @Composable () -> Unit = `lambda$1220567006`

  fun `getLambda$122595244$app_release`(): @Composable () -> Unit = `lambda$122595244`

  fun `getLambda$350607792$app_release`(): @Composable () -> Unit = `lambda$350607792`

  fun `getLambda$643417841$app_release`(): @Composable RowScope.() -> Unit = `lambda$643417841`

  fun `getLambda$781712222$app_release`(): @Composable RowScope.() -> Unit = `lambda$781712222`
}
