package com.veldetec.autodev.model

/** 结构化工具结果 */
data class ToolResultInfo(
    val content: String,
    val isError: Boolean,
    val images: List<String>,
)
