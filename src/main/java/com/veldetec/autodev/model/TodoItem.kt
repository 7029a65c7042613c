package com.veldetec.autodev.model

data class TodoItem(val content: String, val status: String, val activeForm: String?, val index: Int) {
    /**
     * Any other status, including unknown or misspelled ones, counts as pending.
     */
    val kind get() = when (status) { "completed" -> "done"; "in_progress" -> "doing"; else -> "pending" }
    /**
     * Only "doing" items prefer activeForm; a null or empty activeForm falls back to content.
     */
    val displayText get() = if (kind == "doing") (activeForm?.takeIf { it.isNotEmpty() } ?: content) else content
}
