/*
 * Turns an item-to-key function into the index-to-key function a lazy list expects, reading
 * items[index].
 */
package com.veldetec.autodev.ui.projects

/** [androidx.compose.foundation.lazy.LazyListScope.items] key 参数包装（index -> key(items[index])）。 */
class ItemKeyWrapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
