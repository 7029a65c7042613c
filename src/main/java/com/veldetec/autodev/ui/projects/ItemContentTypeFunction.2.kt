package com.veldetec.autodev.ui.projects

private class BoxedIndexItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * Receives an index, not an item. A non-Number argument throws ClassCastException.
     */
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
