/*
 * Index-to-null function over items; reading items[index] makes an out-of-range index throw.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.model.NotebookItem

private class IndexedItemPlaceholder(private val items: List<NotebookItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }

}
