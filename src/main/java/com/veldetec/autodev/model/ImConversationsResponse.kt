/*
 * Wraps a list of conversations for serialization; a missing list decodes as empty.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ImConversationsResponse(
    val conversations: List<ImConversation> = emptyList(),
)
