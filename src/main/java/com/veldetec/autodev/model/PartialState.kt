package com.veldetec.autodev.model

/** 部分消息累积器 */
data class PartialState(
    var ptype: PartialType,
    var text: String,
    var toolName: String?,
)
