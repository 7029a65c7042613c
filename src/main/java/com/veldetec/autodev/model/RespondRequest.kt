/*
 * Holds a reply request and converts it into the serializable RespondBody.
 */
package com.veldetec.autodev.model

data class RespondRequest(
    val id: String,
    val behavior: String,
    val answers: List<RespondAnswerItem> = emptyList(),
    val message: String? = null,
) {
    /**
     * True only for the exact, case-sensitive behavior string "allow".
     */
    val isAllow: Boolean get() = behavior == "allow"

    /**
     * An empty answers list becomes null, so the body never holds an empty list.
     */
    fun toBody(): RespondBody = RespondBody(
        id = id,
        behavior = behavior,
        answers = answers.takeIf { it.isNotEmpty() },
        message = message,
    )
}
