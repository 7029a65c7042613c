/*
 * Serializable notice page; missing items, unreadCount or hasMore decode as empty, zero or false.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class UserNoticePage(
    val items: List<UserNotice> = emptyList(),
    val unreadCount: Int = 0,
    val hasMore: Boolean = false,
)
