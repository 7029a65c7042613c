/*
 * Plain data holder for one question, with an optional header, a selection mode and its options.
 */
package com.veldetec.autodev.model

data class QuestionItemPayload(
    val question: String,
    val header: String?,
    val multiSelect: Boolean,
    val options: List<QuestionOptionPayload>
)
