package com.veldetec.autodev.ui.projects

/**
 * items() 的默认 contentType：始终为 null。
 */
object ProjectListDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all rows under a single content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
