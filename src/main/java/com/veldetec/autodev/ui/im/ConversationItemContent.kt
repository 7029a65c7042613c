/*
 * Draws one conversation row in a lazy list, looked up by index in items. A click passes the
 * peer's id and display name to onOpenChat. A long press opens a dropdown whose single delete
 * entry stores the conversation in the shared pendingDelete state. The actual deletion is left to
 * whatever reads that state.
 */
package com.veldetec.autodev.ui.im

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.veldetec.autodev.model.ImConversation
import com.veldetec.autodev.model.SessionUser

@Suppress("FunctionName")
internal class ConversationItemContent(
    private val items: List<ImConversation>,
    private val onOpenChat: (String, String) -> Unit,
    private val user: State<SessionUser?>,
    private val pendingDelete: MutableState<ImConversation?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items; an out-of-range index throws here.
        val conv = items[index]
        // Each row remembers its own menu flag, so opening one row's menu leaves every other row's
        // menu closed.
        var menuOpen by remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            ImConversationRow(
                item = conv,
                currentUserId = user.value?.id,
                onClick = { onOpenChat(conv.peer.id, conv.peer.displayName) },
                onLongClick = { menuOpen = true },
            )
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The menu closes first, then the conversation is marked for deletion; nothing is
                // deleted from this row.
                DropdownMenuItem(
                    text = ComposableSingletonsImListScreen.deleteSessionText,
                    onClick = {
                        menuOpen = false
                        pendingDelete.value = conv
                    },
                    leadingIcon = ComposableSingletonsImListScreen.deleteIcon,
                )
            }
        }
    }
}
