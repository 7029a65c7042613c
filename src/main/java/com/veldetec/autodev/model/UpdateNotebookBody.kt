/*
 * Serializable notebook update body; both fields are optional and may be null.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateNotebookBody(
    val title: String? = null,
    val status: String? = null,
)
