/*
 * Adapts a key function taking index and item to an index-only one; an out-of-range index throws.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.model.NotebookItem

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<NotebookItem>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }

}
