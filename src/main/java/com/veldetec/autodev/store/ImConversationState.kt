package com.veldetec.autodev.store

import com.veldetec.autodev.model.ImMessage

/**
 * 单一对话的 IM 状态。
 * @property messages 消息列表
 * @property loading 初次拉取中
 * @property loadingOlder 加载更早消息中
 * @property hasMore 是否可能还有更早
 */
data class ImConversationState(
    val messages: List<ImMessage> = emptyList(),
    val loading: Boolean = false,
    val loadingOlder: Boolean = false,
    val hasMore: Boolean = true,
)
