package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** 文件搜索结果 */
@Serializable
data class FileSearchResponse(
    val entries: List<FileEntryDto> = emptyList(),
    val truncated: Boolean = false,
)
