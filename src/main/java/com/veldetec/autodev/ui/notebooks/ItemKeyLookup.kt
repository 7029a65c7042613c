/*
 * Turns a per-notebook key function into a lookup by index into the captured list.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.model.Notebook

internal class ItemKeyLookup(
    private val key: (Notebook) -> Any,
    private val items: List<Notebook>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
