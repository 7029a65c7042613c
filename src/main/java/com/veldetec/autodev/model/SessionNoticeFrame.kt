package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * WS 消息帧。
 * type 取值：
 *   - "notice" + notice 字段 非空 → 会话级通知
 *   - "read"   + sessionId 非空    → 会话已读
 *   - "im"     + im 字段 非空      → IM 消息推送
 */
@Serializable
data class SessionNoticeFrame(
    val type: String,
    val notice: SessionNotice? = null,
    // type=read 时用
    val sessionId: String? = null,
    // type=im 时用
    val im: ImMessagePush? = null,
    val replay: Boolean? = null
) {
    /**
     * Each check needs both the type and its payload, so a "notice" frame without notice matches
     * none.
     */
    val isNotice: Boolean get() = type == "notice" && notice != null
    val isRead: Boolean get() = type == "read" && sessionId != null
    val isIm: Boolean get() = type == "im" && im != null
}
