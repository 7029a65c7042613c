/*
 * Suspending wrapper that starts the given workspace store from a coroutine.
 */
package com.veldetec.autodev.ui.workspace

import com.veldetec.autodev.store.WorkspaceStore

internal suspend fun startWorkspaceStore(store: WorkspaceStore) {
    store.start()
}
