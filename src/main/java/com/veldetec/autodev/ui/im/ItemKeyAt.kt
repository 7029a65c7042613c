/*
 * Adapts a per-item key function into a lookup by position in items.
 */
package com.veldetec.autodev.ui.im

internal class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
