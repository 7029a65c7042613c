/*
 * Holds a serializable snapshot of a latest message whose fields all have defaults, and derives a
 * one-line summary.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** 最后一条消息的摘要 */
@Serializable
data class ImLastMessage(
    val id: String = "",
    val kind: String = "text",
    val body: String = "",
    val from: String = "",
    val file: ImFileBrief? = null,
    val ts: Long = 0L,
) {
    /**
     * Kind "file" yields the prefixed file name, trimmed; every other kind yields the body.
     */
    val summary: String
        get() = when (kind) {
            "file" -> "[文件] ${file?.name ?: ""}".trim()
            else -> body
        }
}
