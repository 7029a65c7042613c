package com.veldetec.autodev.ui.projects

/** 同上，为另一个 LazyList items 调用点提供 contentType 默认值。 */
object NullItemLambdaB : (Any?) -> Nothing? {
    /**
     * Always null, so every row on that list shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
