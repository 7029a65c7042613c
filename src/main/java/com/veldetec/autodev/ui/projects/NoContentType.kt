/*
 * Supplies a content-type function that returns null for every item.
 */
package com.veldetec.autodev.ui.projects

private object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
