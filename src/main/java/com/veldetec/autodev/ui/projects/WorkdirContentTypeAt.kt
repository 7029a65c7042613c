/*
 * Index-based contentType lookup: it reads the path string at the index from items and passes it
 * to contentType.
 */
package com.veldetec.autodev.ui.projects

/**
 * 按下标取条目的 contentType。
 */
class WorkdirContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
