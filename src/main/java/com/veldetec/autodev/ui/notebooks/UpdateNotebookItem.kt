/*
 * Replaces the content of one item of notebook id, found by target's id; unlike addNotebookItem,
 * content is passed uncut.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.model.NotebookItem
import com.veldetec.autodev.store.NotebooksStore

internal suspend fun updateNotebookItem(
    store: NotebooksStore,
    id: String,
    target: NotebookItem,
    content: String,
) {
    store.updateItem(id, target.id, content)
}
