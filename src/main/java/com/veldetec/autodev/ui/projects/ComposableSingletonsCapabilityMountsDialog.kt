/*
 * Holds fixed dialog button labels and an empty slot as composable lambdas in object fields, so
 * every caller shares one instance.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, non-capturing slot content for the capability mounts dialog.
 */
object ComposableSingletonsCapabilityMountsDialog {

  val closeLabel: @Composable RowScope.() -> Unit = {
    Text("关闭")
  }

  val retryLabel: @Composable RowScope.() -> Unit = {
    Text("重试")
  }

  /**
   * Draws nothing, for a no-argument composable slot that should stay blank.
   */
  val capabilityMountsDialogEmptyContent: @Composable () -> Unit = {}
}
