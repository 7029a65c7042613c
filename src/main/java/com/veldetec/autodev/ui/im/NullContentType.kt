package com.veldetec.autodev.ui.im

// Default content type: every item maps to null.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * One shared content type lets any row's layout be reused by any other.
     */
    override fun invoke(p1: Any?): Any? = null
}
