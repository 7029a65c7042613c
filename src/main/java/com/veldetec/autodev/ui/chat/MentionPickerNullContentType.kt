package com.veldetec.autodev.ui.chat

/**
 * Gives null for every item, whatever is passed in, so no item gets its own key.
 */
object MentionPickerNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
