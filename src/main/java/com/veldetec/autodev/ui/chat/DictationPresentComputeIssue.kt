/*
 * Forwards a dictation compute-issue message to the workspace store's presentComputeIssue.
 */
package com.veldetec.autodev.ui.chat

import com.veldetec.autodev.store.WorkspaceStore

internal suspend fun WorkspaceStore.presentDictationComputeIssue(message: String) {
    presentComputeIssue(message)
}
