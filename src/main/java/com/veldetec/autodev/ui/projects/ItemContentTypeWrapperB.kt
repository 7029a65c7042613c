package com.veldetec.autodev.ui.projects

/** 同上，为另一个 LazyList items 调用点提供 contentType 包装。 */
class ItemContentTypeWrapperB(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index-to-content-type mapping; rows of equal type can reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
