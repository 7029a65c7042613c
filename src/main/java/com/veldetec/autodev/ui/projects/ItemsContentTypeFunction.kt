/*
 * Adapts a per-item content-type lambda into a lookup by index into items.
 */
package com.veldetec.autodev.ui.projects

class ItemsContentTypeFunction(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
