/*
 * Deletes a notebook and calls onBack only when the store reports success.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.store.NotebooksStore

/** 删除笔记本 */
internal suspend fun deleteNotebook(store: NotebooksStore, id: String, onBack: () -> Unit) {
    if (store.delete(id)) onBack()
}
