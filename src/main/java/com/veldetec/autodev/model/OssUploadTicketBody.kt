package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** 请求上传凭证的 body (camelCase 字段名) */
@Serializable
data class OssUploadTicketBody(
    val name: String,
    val size: Long,
    val mime: String,
    val kind: String,
)
