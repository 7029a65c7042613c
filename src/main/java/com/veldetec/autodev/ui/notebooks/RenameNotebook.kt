/*
 * Suspending call that sets the title of notebook id in the store.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.store.NotebooksStore

/** 编辑标题 */
internal suspend fun renameNotebook(store: NotebooksStore, id: String, title: String) {
    store.rename(id, title)
}
