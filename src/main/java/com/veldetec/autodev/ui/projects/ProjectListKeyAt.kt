/*
 * Turns a per-project key function into one that takes an index, by reading the project at that
 * index from items.
 */
package com.veldetec.autodev.ui.projects

import com.veldetec.autodev.model.Project

/**
 * 按下标取条目的 key。
 */
class ProjectListKeyAt(
    private val key: (Project) -> Any,
    private val items: List<Project>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
