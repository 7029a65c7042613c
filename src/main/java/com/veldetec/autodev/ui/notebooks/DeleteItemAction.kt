/*
 * Callback that deletes one item from a notebook without suspending the caller, by launching the
 * store call in the given scope.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.model.NotebookItem
import com.veldetec.autodev.store.NotebooksStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteItemAction(
    private val scope: CoroutineScope,
    private val store: NotebooksStore,
    private val id: String,
    private val item: NotebookItem
) : () -> Unit {
    override fun invoke() {
        deleteItemInvoke()
    }

    private fun deleteItemInvoke() {
        // Returns at once; the deletion runs later and stops if scope is cancelled first.
        scope.launch {
            store.deleteItem(id, item.id)
        }
    }
}
