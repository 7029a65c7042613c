package com.veldetec.autodev.ui.chat

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.model.ChatAttach
import com.veldetec.autodev.store.WorkspaceStore

internal suspend fun WorkspaceStore.sendDictationText(
    text: String,
    imgs: List<ChatAttach>?,
    images: MutableState<List<ChatAttach>>,
) {
    if (!send(text, imgs)) {
        // Restore the unsent attachments (skipping ones already present) and the text as a draft.
        if (imgs != null) {
            // Attachments are matched by id: with images [a] and imgs [a, b], the result is [a,
            // b].
            images.value = images.value + imgs.filterNot { img -> images.value.any { it.id == img.id } }
        }
        // Runs whether or not imgs is null.
        requestDraft(text)
    }
}
