/*
 * Returns null for every argument, whatever its type or value.
 */
package com.veldetec.autodev.ui.notebooks

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
