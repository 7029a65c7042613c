/*
 * Adapts a per-item key lambda into a lookup by index into items.
 */
package com.veldetec.autodev.ui.projects

class ItemsKeyFunction(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
