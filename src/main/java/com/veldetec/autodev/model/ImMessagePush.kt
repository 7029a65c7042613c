/*
 * Models a pushed chat message frame for kotlinx.serialization, where every field has a default so
 * absent keys still decode, and converts it into an ImMessage.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * 推送的聊天消息帧体，可通过 [toMessage] 转换为 [ImMessage]。
 */
@Serializable
data class ImMessagePush(
    val id: String = "",
    val from: String = "",
    val to: String = "",
    val kind: String = "text",
    val body: String = "",
    val file: ImFileBrief? = null,
    val images: List<ImImageBrief>? = null,
    val ts: Long = 0,
    val convKey: String = "",
    /** 发送方名称，缺省为空字符串 */
    val senderName: String = ""
) {
    /**
     * Copies every field except convKey and senderName, which the resulting ImMessage does not
     * receive.
     */
    fun toMessage(): ImMessage = ImMessage(
        id = id,
        from = from,
        to = to,
        kind = kind,
        body = body,
        file = file,
        images = images,
        ts = ts
    )
}
