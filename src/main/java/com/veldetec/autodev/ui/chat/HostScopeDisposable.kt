/*
 * When the Compose effect is disposed, cancels the host coroutine scope, which also cancels every
 * child coroutine started in it.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class HostScopeDisposable(private val hostScope: CoroutineScope) : DisposableEffectResult {
    override fun dispose() {
        hostScope.cancel()
    }
}
