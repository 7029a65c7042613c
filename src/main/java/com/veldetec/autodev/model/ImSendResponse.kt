/*
 * Serializable wrapper that holds a single ImMessage under the field name message.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ImSendResponse(
    val message: ImMessage,
)
