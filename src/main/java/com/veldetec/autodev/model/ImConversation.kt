/*
 * One serializable conversation summary; unread and lastAt default to zero when omitted from the
 * data.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ImConversation(
    val peer: ImContact,
    val lastMessage: ImLastMessage,
    val unread: Int = 0,
    val lastAt: Long = 0,
)
