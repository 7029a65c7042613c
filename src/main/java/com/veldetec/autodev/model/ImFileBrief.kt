package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** IM 文件消息里的文件摘要。 */
@Serializable
data class ImFileBrief(
    val id: String = "",
    val name: String = "",
    val size: Long = 0,
)
