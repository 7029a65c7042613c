package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** 后端返回：直传 OSS 临时凭证 */
@Serializable
data class OssUploadTicketResponse(
    val key: String = "",
    val putUrl: String = "",
    val mime: String = "",
)
