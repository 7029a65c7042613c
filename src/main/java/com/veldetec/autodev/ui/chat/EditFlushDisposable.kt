package com.veldetec.autodev.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.veldetec.autodev.voice.VoiceDictation

internal class EditFlushDisposable(
    private val engine: VoiceDictation,
    private val editFlushJob: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // The pending edit flush is stopped before the engine itself is cancelled.
        editFlushJob.cancelEditFlush()
        engine.cancel()
    }
}
