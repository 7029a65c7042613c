/*
 * Kotlinx-serializable file description: a required name plus optional mime, size, ossKey and
 * dataUrl, each defaulting to null.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class SendFileBody(
    val name: String,
    val mime: String? = null,
    val size: Long? = null,
    val ossKey: String? = null,
    val dataUrl: String? = null
)
