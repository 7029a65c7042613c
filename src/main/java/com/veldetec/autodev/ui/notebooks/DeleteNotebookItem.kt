/*
 * Suspending removal of one item, matched by the item's id, from notebook id.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.model.NotebookItem
import com.veldetec.autodev.store.NotebooksStore

internal suspend fun deleteNotebookItem(store: NotebooksStore, id: String, item: NotebookItem) {
    store.deleteItem(id, item.id)
}
