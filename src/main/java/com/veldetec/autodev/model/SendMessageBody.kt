/*
 * Holds a message's text with optional attachments and identifiers, serialized through
 * kotlinx.serialization.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * Only text is required; null defaults are omitted from output unless encodeDefaults is enabled.
 */
@Serializable
data class SendMessageBody(
    val text: String,
    val orchestrate: Boolean? = null,
    val images: List<String>? = null,
    val files: List<SendFileBody>? = null,
    val clientMsgId: String? = null,
    val notebookId: String? = null,
)
