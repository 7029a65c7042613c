/*
 * Wraps a per-item key function as a lookup by index into a fixed list.
 */
package com.veldetec.autodev.ui.im

private class ImContactSearchListKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
