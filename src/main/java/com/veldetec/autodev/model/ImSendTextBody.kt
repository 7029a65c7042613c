package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * IM 发送文本请求。
 */
@Serializable
data class ImSendTextBody(
    val to: String,
    val kind: String,
    val body: String,
)
