package com.veldetec.autodev.ui.chat

/**
 * Gives null for every item, whatever is passed in, so all rows share one content type.
 */
object MentionPickerNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
