package com.veldetec.autodev.ui.projects

/**
 * items() 的默认 contentType：始终为 null。
 */
object WorkdirDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every path puts all rows under a single content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
