/*
 * Creates one notebook through the store and then updates the shared Compose state that the create
 * dialog uses.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.store.NotebooksStore
import kotlinx.coroutines.CoroutineScope

internal class CreateNotebookCoroutine(
    private val store: NotebooksStore,
    private val title: String,
    private val createBusy: MutableState<Boolean>,
    private val showCreate: MutableState<Boolean>,
    private val statusFilter: MutableState<String>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val created = store.create(title)
        // Busy is cleared whether or not creation succeeded.
        createBusy.value = false
        // On a false result, the dialog flag and the status filter keep their current values.
        if (created) {
            showCreate.value = false
            // A successful create switches the list filter to pending.
            statusFilter.value = "pending"
        }
    }
}
