package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** [ImSendUploadFileBody.file]：上传文件的引用。 */
@Serializable
data class ImUploadFileRef(
    val key: String,
    val name: String,
    val size: Long,
)
