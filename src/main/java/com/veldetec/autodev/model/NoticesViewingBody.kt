/*
 * Serializable body whose session id may be left out, in which case it decodes to null.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class NoticesViewingBody(
    val sessionId: String? = null,
)
