package com.veldetec.autodev.model

import java.io.File
import java.util.UUID

/** 一条对话附件 */
data class ChatAttach(
    val id: String = UUID.randomUUID().toString(),
    val kind: String,
    val name: String,
    val mime: String,
    val size: Long,
    val file: File? = null,
    val preview: String? = null,
    val ossKey: String? = null,
    val uploading: Boolean = false,
    val failed: Boolean = false,
) { val isImage: Boolean get() = kind == "image" }
