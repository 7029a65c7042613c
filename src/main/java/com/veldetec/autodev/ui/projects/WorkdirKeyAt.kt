/*
 * Index-based key lookup: it passes the path at the index in items to the key function.
 */
package com.veldetec.autodev.ui.projects

/**
 * 按下标取条目的 key。
 */
class WorkdirKeyAt(
    private val key: (Any) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
