package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * 文件条目。type 默认为 "file"
 */
@Serializable
data class FileEntryDto(
    val name: String = "",
    val path: String = "",
    val type: String = "file",
    val size: Long? = null,
    val mtime: Long? = null,
)
