/*
 * Turns an index into a content type by looking up that list entry and passing it to the per-item
 * lambda.
 */
package com.veldetec.autodev.ui.projects

/** Index-based adapter for the `items` contentType lambda. */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

private class BoxedIndexItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A non-Number index throws ClassCastException.
     */
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
