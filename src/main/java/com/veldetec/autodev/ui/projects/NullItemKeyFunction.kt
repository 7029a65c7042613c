package com.veldetec.autodev.ui.projects

/** Default lambda for `items { ... }`: returns `null` for every item. */
object NullItemKeyFunction : (Any?) -> Any? {
    /**
     * The argument is ignored; a null key makes the lazy list use its default position-based key.
     */
    override fun invoke(it: Any?): Any? = null
}
