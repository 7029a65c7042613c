package com.veldetec.autodev.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

// =============================================================================
//  对话
// =============================================================================

@Serializable
data class ChatEvent(
    val seq: Int,
    val ts: Double,
    val kind: String,
    val data: JsonElement = JsonNull,
) { val id: Int get() = seq }
