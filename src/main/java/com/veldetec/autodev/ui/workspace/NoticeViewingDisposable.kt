/*
 * Compose effect cleanup that sets the environment's notices.viewing to null when the effect is
 * disposed.
 */
package com.veldetec.autodev.ui.workspace

import androidx.compose.runtime.DisposableEffectResult

import com.veldetec.autodev.app.AppEnvironment

// 离开页面时清除当前查看标记
class NoticeViewingDisposable(private val env: AppEnvironment) : DisposableEffectResult {
    override fun dispose() { env.notices.viewing = null }
}
