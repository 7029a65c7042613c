/*
 * A key function that returns null for every item, whatever it is.
 */
package com.veldetec.autodev.ui.projects

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
