/*
 * Wraps a per-item content-type function as a lookup by index into a fixed list.
 */
package com.veldetec.autodev.ui.im

internal class ImContactSearchListContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
