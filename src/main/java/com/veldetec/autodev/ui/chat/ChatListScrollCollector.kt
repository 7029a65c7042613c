package com.veldetec.autodev.ui.chat

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.store.WorkspaceStore
import kotlinx.coroutines.flow.FlowCollector

/** Loads older messages once per arrival at the very top of the list; scrolling away re-arms it. */
internal class ChatListScrollCollector(
    private val store: WorkspaceStore,
    private val armed: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        if (index == 0 && offset == 0) {
            if (armed.value) {
                // Disarmed before loading, so repeated emissions at the top start no second load.
                armed.value = false
                store.loadOlder()
            }
            return
        }
        // An offset within item 0 neither loads nor re-arms.
        if (index > 0) {
            armed.value = true
        }
    }
}
