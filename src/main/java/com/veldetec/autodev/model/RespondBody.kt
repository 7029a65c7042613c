/*
 * Serializable reply of an id and a behavior, where answers and message default to null.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class RespondBody(
    val id: String,
    val behavior: String,
    val answers: List<RespondAnswerItem>? = null,
    val message: String? = null,
)
