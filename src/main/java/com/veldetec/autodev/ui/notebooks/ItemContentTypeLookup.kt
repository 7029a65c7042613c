/*
 * Turns a per-notebook content-type function into a lookup by list index; an index outside the
 * list throws.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.model.Notebook

internal class ItemContentTypeLookup(
    private val contentType: (Notebook) -> Any?,
    private val items: List<Notebook>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
