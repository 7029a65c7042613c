/*
 * Wraps one Notebook; a missing notebook decodes as a default-constructed Notebook.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class NotebookResponse(
    val notebook: Notebook = Notebook()
)
