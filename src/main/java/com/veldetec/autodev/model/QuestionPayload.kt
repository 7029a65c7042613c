/*
 * Plain holder that groups an id, a variant, optional tool identifiers, a list of questions, an
 * optional plan and optional input.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.json.JsonElement

data class QuestionPayload(
    val id: String,
    val variant: String,
    val toolName: String?,
    val toolUseId: String?,
    val parentToolUseId: String?,
    val questions: List<QuestionItemPayload>,
    val plan: String?,
    val input: JsonElement?
)
