/*
 * Renders one notebook row inside a lazy list and wires that notebook to its open, delete-request
 * and status-request handlers.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.veldetec.autodev.model.Notebook

internal class NotebookListItemContent(
    private val items: List<Notebook>,
    private val onOpenNotebook: (String) -> Unit,
    private val pendingDelete: MutableState<Notebook?>,
    private val pendingStatus: MutableState<Notebook?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val notebook = items[index]
        // The open handler is rebuilt when either the callback or the notebook changes.
        val onOpen = remember(onOpenNotebook, notebook) { OpenNotebookAction(onOpenNotebook, notebook) }
        // The delete and status handlers only write this notebook into shared pending state, for
        // other code to read later.
        val onDelete = remember(notebook) { DeleteRequestAction(notebook, pendingDelete) }
        val onStatus = remember(notebook) { StatusRequestAction(notebook, pendingStatus) }
        NotebookRow(notebook, onOpen, onDelete, onStatus)
    }
}
