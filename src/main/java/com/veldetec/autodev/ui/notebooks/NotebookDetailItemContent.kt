/*
 * Renders one row of a notebook's item list inside a lazy list and builds that row's edit and
 * delete handlers from shared state.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.veldetec.autodev.model.NotebookItem
import com.veldetec.autodev.store.NotebooksStore
import kotlinx.coroutines.CoroutineScope

internal class NotebookDetailItemContent(
    private val items: List<NotebookItem>,
    private val coroutineScope: CoroutineScope,
    private val store: NotebooksStore,
    private val id: String,
    private val editValue: MutableState<String>,
    private val pendingEdit: MutableState<NotebookItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The edit handler is remembered per item, so the same instance is reused across
        // recompositions until the item changes.
        val onEdit = remember(item) { BeginItemEdit(item, editValue, pendingEdit) }
        // Every captured value is a remember key, so a new scope, store, notebook id or item
        // produces a fresh delete action.
        val onDelete = remember(coroutineScope, store, id, item) { DeleteItemAction(coroutineScope, store, id, item) }
        NotebookItemRow(item, onEdit, onDelete)
    }
}
