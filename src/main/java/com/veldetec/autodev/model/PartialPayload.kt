package com.veldetec.autodev.model

/** 部分消息的快照 */
data class PartialPayload(
    val text: String,
    val ptype: PartialType,
    val toolName: String?,
)
