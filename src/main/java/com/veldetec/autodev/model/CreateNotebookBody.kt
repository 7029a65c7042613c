/*
 * Holds a single title string that kotlinx.serialization can encode and decode.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateNotebookBody(val title: String)
