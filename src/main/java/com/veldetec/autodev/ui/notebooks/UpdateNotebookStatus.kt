/*
 * Passes the new status string for notebook id straight to the store.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.store.NotebooksStore

/** 状态流转 */
internal suspend fun updateNotebookStatus(
    store: NotebooksStore,
    id: String,
    status: String,
) {
    store.updateStatus(id, status)
}
