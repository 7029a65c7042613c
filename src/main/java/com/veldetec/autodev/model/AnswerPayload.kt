/*
 * Reply payload: the behavior "allow" sets isAllow, and answerMap indexes the answers by their
 * question.
 */
package com.veldetec.autodev.model

data class AnswerPayload(
    val id: String,
    val behavior: String,
    val variant: String?,
    val answers: List<AnswerItemPayload>,
    val message: String?,
    val text: String?,
) {
    val isAllow: Boolean
        get() = behavior == "allow"

    val answerMap: Map<String, AnswerValue> by lazy {
        // If a question repeats, associate keeps the last value given for it.
        answers.associate { it.question to it.value }
    }
}
