/*
 * Wraps one content string in a class kotlinx.serialization can encode and decode.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateNotebookItemBody(val content: String)
