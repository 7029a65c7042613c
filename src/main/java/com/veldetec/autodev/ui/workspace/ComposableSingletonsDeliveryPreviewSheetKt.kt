/*
 * Holds the delivery preview sheet's close and share icons as fixed lambdas in one object, so
 * every caller reuses the same instance across recompositions.
 */
package com.veldetec.autodev.ui.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$DeliveryPreviewSheetKt` {
  /**
   * Uses the auto-mirrored back arrow as the close icon, so it flips direction in right-to-left
   * layouts.
   */
  val closeIcon: @Composable () -> Unit =
      {
          Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "关闭")
      }
  val shareIcon: @Composable () -> Unit =
      {
          Icon(Icons.Outlined.Share, contentDescription = "分享")
      }
}
