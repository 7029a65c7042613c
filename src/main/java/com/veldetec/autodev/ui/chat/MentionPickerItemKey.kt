/*
 * Maps a list index to key applied to the item at that index.
 */
package com.veldetec.autodev.ui.chat

class MentionPickerItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
