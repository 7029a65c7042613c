/*
 * Models a list entry as either a grouped run of chat events or one single event.
 */
package com.veldetec.autodev.model

sealed interface SimpleItem {
    val id: String

    data class Segment(val events: List<ChatEvent>) : SimpleItem {
        /**
         * An empty segment gets id "s0"; otherwise the id follows the first event's seq.
         */
        override val id: String get() = "s" + (events.firstOrNull()?.seq ?: 0)
    }

    data class Event(val event: ChatEvent) : SimpleItem {
        override val id: String get() = "e" + event.seq
    }
}
