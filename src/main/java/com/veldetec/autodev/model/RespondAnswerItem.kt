/*
 * Pairs a question with an answer value, which RespondValueSerializer encodes.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class RespondAnswerItem(
    val question: String,
    @Serializable(with = RespondValueSerializer::class)
    val value: RespondValue,
)
