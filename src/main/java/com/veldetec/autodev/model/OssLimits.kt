package com.veldetec.autodev.model

/** 可上传的文档类型。 */
object OssLimits {
    private val docMimes = mapOf(
        "pdf" to "application/pdf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "txt" to "text/plain",
        "md" to "text/markdown",
        "csv" to "text/csv",
        "json" to "application/json",
        "html" to "text/html",
        "zip" to "application/zip",
    )

    /** 按扩展名给出 MIME；不在表内返回 null。 */
    fun docMimeOf(name: String): String? = docMimes[name.substringAfterLast('.', "").lowercase()]
}
