package com.veldetec.autodev.ui.im

// Default content type: every item maps to null.
internal object NullContentType : (Any?) -> Any? {
    /**
     * One shared content type lets any row's layout be reused by any other.
     */
    override fun invoke(item: Any?): Any? = null
}
