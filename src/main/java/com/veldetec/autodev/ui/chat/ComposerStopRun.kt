/*
 * Lets the composer stop the workspace's active run through one suspending call.
 */
package com.veldetec.autodev.ui.chat

import com.veldetec.autodev.store.WorkspaceStore

internal suspend fun WorkspaceStore.stopComposerRun() {
    stopRun()
}
