/*
 * Turns an item-to-contentType function into an index-to-contentType function over a fixed item
 * list.
 */
package com.veldetec.autodev.ui.projects

/** [androidx.compose.foundation.lazy.LazyListScope.items] contentType 参数包装。 */
class ItemContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
