/*
 * Pairs one question string with its text or list answer.
 */
package com.veldetec.autodev.model

data class AnswerItemPayload(
    val question: String,
    val value: AnswerValue,
)
