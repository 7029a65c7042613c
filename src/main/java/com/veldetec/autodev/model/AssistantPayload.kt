/*
 * Plain holder of text and a nullable parent tool-use id, both required.
 */
package com.veldetec.autodev.model

data class AssistantPayload(
    val text: String,
    val parentToolUseId: String?
)
