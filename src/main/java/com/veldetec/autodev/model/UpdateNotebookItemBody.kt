/*
 * Serializable body carrying the required new content of one notebook item.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateNotebookItemBody(val content: String)
