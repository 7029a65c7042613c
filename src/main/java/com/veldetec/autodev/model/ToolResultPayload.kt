package com.veldetec.autodev.model

/** tool_result 块结构化负载 */
data class ToolResultPayload(
    val id: String,
    val name: String?,
    val isError: Boolean,
    val content: String,
    val images: List<String>,
    val parentToolUseId: String?,
)
