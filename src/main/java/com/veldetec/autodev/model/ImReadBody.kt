package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** 标记与 [peer] 的对话已读。 */
@Serializable
data class ImReadBody(
    val peer: String,
)
