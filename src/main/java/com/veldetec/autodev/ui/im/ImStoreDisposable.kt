package com.veldetec.autodev.ui.im

import androidx.compose.runtime.DisposableEffectResult

import com.veldetec.autodev.app.AppEnvironment

/**
 * Closes env.im when the effect is disposed, tying the store's lifetime to composition.
 */
private class ImStoreDisposable(private val env: AppEnvironment) : DisposableEffectResult { override fun dispose() { env.im.close() } }
