/*
 * Maps a status to its Chinese label; any unrecognized status shows as to-do.
 */
package com.veldetec.autodev.model

fun notebookStatusText(status: String): String = when (status) {
    "executing" -> "执行中"
    "done" -> "已完成"
    else -> "待办"
}
