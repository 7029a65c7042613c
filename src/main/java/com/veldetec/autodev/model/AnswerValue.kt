/*
 * An answer is either one text or a string list, and values exposes both kinds as a list.
 */
package com.veldetec.autodev.model

sealed interface AnswerValue {
    /**
     * The name is fully qualified because the nested List class shadows Kotlin's List inside this
     * interface.
     */
    val values: kotlin.collections.List<String>

    data class Text(val value: String) : AnswerValue {
        override val values: kotlin.collections.List<String>
            get() = listOf(value)
    }

    data class List(private val items: kotlin.collections.List<String>) : AnswerValue {
        override val values: kotlin.collections.List<String>
            get() = items
    }
}
