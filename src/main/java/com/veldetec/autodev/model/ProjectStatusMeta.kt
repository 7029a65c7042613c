package com.veldetec.autodev.model

/**
 * Map a backend status string → (style, text).
 */
object ProjectStatusMeta {
    enum class Style { SUCCESS, BUSY, ERROR, IDLE }

    fun style(status: String): Style = when (status) {
        "ready" -> Style.SUCCESS
        "cloning", "installing", "configuring", "init-pending" -> Style.BUSY
        "error" -> Style.ERROR
        else -> Style.IDLE
    }

    /** Known statuses get a display label; other values pass through. */
    fun text(status: String): String = when (status) {
        "unbound" -> ""
        "ready" -> ""
        "cloning" -> ""
        "installing" -> ""
        "configuring" -> ""
        "error" -> ""
        "init-pending" -> ""
        else -> status
    }
}
