package com.veldetec.autodev.store

import com.veldetec.autodev.model.ChatEvent

/** 一页更早的会话历史事件 */
data class PendingOlderPage(
    val sid: String,
    val events: List<ChatEvent>,
    val hasMore: Boolean,
)
