/*
 * Click handler that starts editing a notebook item by copying its content into shared edit state.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.model.NotebookItem

internal class BeginItemEdit(
    private val item: NotebookItem,
    private val editValue: MutableState<String>,
    private val pendingEdit: MutableState<NotebookItem?>
) : () -> Unit {
    override fun invoke() {
        editValue.value = item.content
        // Records which item the edited text belongs to.
        pendingEdit.value = item
    }

}
