package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * A payload without a notebooks field decodes to an empty list.
 */
@Serializable
data class NotebooksResponse(
    val notebooks: List<Notebook> = emptyList(),
)
