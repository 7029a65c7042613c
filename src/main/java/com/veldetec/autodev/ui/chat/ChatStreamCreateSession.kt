/*
 * Gives chat-stream code one suspending call that starts a new workspace session.
 */
package com.veldetec.autodev.ui.chat

import com.veldetec.autodev.store.WorkspaceStore

internal suspend fun WorkspaceStore.createChatSession() {
    createSession()
}
