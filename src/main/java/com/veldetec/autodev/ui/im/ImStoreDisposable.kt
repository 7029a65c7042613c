package com.veldetec.autodev.ui.im

import androidx.compose.runtime.DisposableEffectResult

import com.veldetec.autodev.app.AppEnvironment

/**
 * Closes the conversation in env.im when the effect is disposed, tying the store's open peer to
 * composition. A chat that replaced this one keeps its peer open.
 */
internal class ImStoreDisposable(private val env: AppEnvironment, private val peerId: String) : DisposableEffectResult { override fun dispose() { env.im.close(peerId) } }
