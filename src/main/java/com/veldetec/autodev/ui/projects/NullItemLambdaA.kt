package com.veldetec.autodev.ui.projects

/** [androidx.compose.foundation.lazy.LazyListScope.items] 的 contentType 默认值 Lambda（恒返回 null）。 */
object NullItemLambdaA : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all rows into one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
