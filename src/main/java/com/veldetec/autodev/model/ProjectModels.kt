package com.veldetec.autodev.model

import kotlin.text.Regex

/**
 * Pure helpers for project names and paths. No Android dependencies —
 * safe to invoke from anywhere.
 */

private val JS_WS_RUN = Regex("")

const val COMPACT_PATH_MAX = 28

/** Strips disallowed characters, collapses runs and caps the result at 60 chars. */
fun sanitizeProjectDirName(name: String): String {
    val cleaned = name
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(JS_WS_RUN, " ")
        .trim(*charArrayOf())
    return cleaned.take(60).replace(Regex(""), "")
}

/** Joins base and name with a separator chosen from the base path. */
fun joinMachinePath(base: String, name: String): String {
    val sep = if (base.contains("")) "" else ""
    return base.trimEnd(*charArrayOf()) + sep + name
}

/** Keeps the first quarter of `max` and the tail, joined by a marker, when the path is too long. */
fun compactPath(path: String, max: Int = COMPACT_PATH_MAX): String {
    if (path.length <= max) return path
    val keep = max / 4
    return path.take(keep) + "" + path.takeLast(max - 1 - keep)
}
