/*
 * Serializable compute status; every field has a default, so keys absent from the input decode as
 * null strings or false flags.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ComputeStatus(
    val identity: String? = null,
    val blocked: Boolean = false,
    val reason: String? = null,
    val title: String? = null,
    val message: String? = null,
    val recharge: Boolean = false,
    val canManage: Boolean = false,
) {
    companion object {
        /**
         * Builds a blocked status with a fixed title and the given message, which may be null.
         */
        fun fallback(message: String?): ComputeStatus = ComputeStatus(
            blocked = true,
            title = "算力不足",
            message = message,
        )
    }
}
