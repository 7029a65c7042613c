package com.veldetec.autodev.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.veldetec.autodev.voice.VoiceDictation
import kotlinx.coroutines.Job

internal class EditFlushDisposable(
    private val engine: VoiceDictation,
    private val editFlushJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The pending edit flush is stopped before the engine itself is cancelled.
        editFlushJob.cancelEditFlush()
        engine.cancel()
    }
}

/** Cancels the debounced edit flush held in this state, if any, and clears it. */
internal fun MutableState<Job?>.cancelEditFlush() {
    value?.cancel()
    value = null
}
