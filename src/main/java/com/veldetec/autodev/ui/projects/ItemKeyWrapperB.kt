package com.veldetec.autodev.ui.projects

/** 同上，为另一个 LazyList items 调用点提供 key 包装。 */
class ItemKeyWrapperB(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Same index-to-key mapping. An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
