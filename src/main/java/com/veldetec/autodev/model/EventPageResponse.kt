/*
 * Serializable page of chat events, with a flag saying whether more events follow.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class EventPageResponse(
    val events: List<ChatEvent> = emptyList(),
    val hasMore: Boolean = false,
)
