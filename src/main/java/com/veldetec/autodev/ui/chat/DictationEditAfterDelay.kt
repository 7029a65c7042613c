/*
 * Applies a dictation text edit only after a fixed half-second pause.
 */
package com.veldetec.autodev.ui.chat

import com.veldetec.autodev.voice.VoiceDictation
import kotlinx.coroutines.delay

internal suspend fun VoiceDictation.editAfterDelay(text: String) {
    // The delay is cancellable, so cancelling the caller here skips the edit.
    delay(500L)
    edit(text)
}
