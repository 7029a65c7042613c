/*
 * Turns a per-item contentType function into one that takes an index, by reading the project at
 * that index from the captured items list.
 */
package com.veldetec.autodev.ui.projects

import com.veldetec.autodev.model.Project

/**
 * 按下标取条目的 contentType。
 */
class ProjectListContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Project>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
