package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * IM 发送上传文件请求；[file] 为上传文件的 key/name/size。
 */
@Serializable
data class ImSendUploadFileBody(
    val to: String,
    val kind: String,
    val file: ImUploadFileRef,
)
