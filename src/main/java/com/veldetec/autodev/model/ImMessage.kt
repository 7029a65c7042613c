/*
 * Serializable IM message that exposes file and image checks requiring both the kind string and
 * its matching payload.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * IM 消息模型
 */
@Serializable
data class ImMessage(
    val id: String = "",
    val from: String = "",
    val to: String = "",
    val kind: String = "text",   // text / file / image
    val body: String = "",
    val file: ImFileBrief? = null,
    val images: List<ImImageBrief>? = null,
    val ts: Long = 0L
) {
    /**
     * False when kind is "file" but no file brief is present.
     */
    val isFile: Boolean get() = kind == "file" && file != null
    /**
     * An image kind with a null or empty image list counts as not an image.
     */
    val isImage: Boolean get() = kind == "image" && !images.isNullOrEmpty()
}
