/*
 * Writes a new status string to the store for one notebook, using the id of the notebook captured
 * at construction.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.store.NotebooksStore
import kotlinx.coroutines.CoroutineScope

internal class UpdateNotebookStatusCoroutine(
    private val store: NotebooksStore,
    private val target: Notebook,
    private val status: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        store.updateStatus(target.id, status)
    }
}
