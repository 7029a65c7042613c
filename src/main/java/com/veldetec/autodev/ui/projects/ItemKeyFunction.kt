/*
 * Maps an index to an item key by passing that list entry to the per-item key lambda.
 */
package com.veldetec.autodev.ui.projects

/** Index-based adapter for the `items` key lambda. */
class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

private class BoxedIndexItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A non-Number index throws ClassCastException.
     */
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
