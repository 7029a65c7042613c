/*
 * Plain holder for one selectable option: a label and an optional description.
 */
package com.veldetec.autodev.model

data class QuestionOptionPayload(
    val label: String,
    val description: String?
)
