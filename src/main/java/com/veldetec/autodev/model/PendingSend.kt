package com.veldetec.autodev.model

/**
 * 待发送消息。
 *   text   : 用户键入文字
 *   images : 图片列表
 *   fileCount: 附件数量
 */
data class PendingSend(
    val text: String,
    val images: List<String>,
    val fileCount: Int = 0,
)
