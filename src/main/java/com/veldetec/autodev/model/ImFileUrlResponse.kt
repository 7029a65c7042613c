package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** IM 图片 / 文件的临时下载地址。 */
@Serializable
data class ImFileUrlResponse(
    val url: String = "",
)
