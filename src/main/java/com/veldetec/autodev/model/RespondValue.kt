/*
 * Either one string or a string list, encoded by RespondValueSerializer as bare JSON.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable(with = RespondValueSerializer::class)
sealed interface RespondValue {
    @Serializable
    data class Text(val value: String) : RespondValue

    @Serializable
    data class List(val values: kotlin.collections.List<String>) : RespondValue
}
