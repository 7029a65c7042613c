/*
 * Wraps a single NotebookItem; a missing item decodes as an empty default.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class NotebookItemResponse(
    val item: NotebookItem = NotebookItem()
)
