/*
 * Serializable request body with a required session id; decoding fails when sessionId is missing.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class NoticesReadBody(
    val sessionId: String,
)
