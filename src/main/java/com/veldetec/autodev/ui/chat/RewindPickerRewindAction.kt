/*
 * Calls onRewind with the captured event and then onDismiss, so dismissal follows the rewind.
 */
package com.veldetec.autodev.ui.chat

import com.veldetec.autodev.model.ChatEvent

internal class RewindPickerRewindAction(
    private val onRewind: (ChatEvent) -> Unit,
    private val event: ChatEvent,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onRewind(event)
        onDismiss()
    }
}
