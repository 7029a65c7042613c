/*
 * Deletes one notebook from the store by the id of the notebook captured when this object was
 * built.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.model.Notebook
import com.veldetec.autodev.store.NotebooksStore
import kotlinx.coroutines.CoroutineScope

internal class DeleteNotebookCoroutine(
    private val store: NotebooksStore,
    private val target: Notebook
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        store.delete(target.id)
    }
}
