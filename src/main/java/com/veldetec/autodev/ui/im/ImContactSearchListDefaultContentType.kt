/*
 * Fallback content-type function that returns null for every item it gets.
 */
package com.veldetec.autodev.ui.im

internal object ImContactSearchListDefaultContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
