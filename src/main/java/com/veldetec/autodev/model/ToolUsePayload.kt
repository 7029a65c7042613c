/*
 * One tool call: id, name, raw JSON input, optional parent id.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.json.JsonElement

data class ToolUsePayload(
    val id: String,
    val name: String,
    val input: JsonElement,
    val parentToolUseId: String?,
)
