/*
 * Stores content as a new item of notebook id, cut to its first 2000 characters.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.store.NotebooksStore

internal suspend fun addNotebookItem(store: NotebooksStore, id: String, content: String) {
    store.addItem(id, content.take(2000))
}
