package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** 转发已有文件（会话交付文件或 IM 文件）到对话。 */
@Serializable
data class ImSendFileBody(
    val to: String,
    val kind: String,
    val file: ImForwardRef,
)
