/*
 * Serializable notebook entry; every field has a default, so decoding tolerates missing keys.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class NotebookItem(
    val id: String = "",
    val content: String = "",
    val createdAt: Double = 0.0
)
