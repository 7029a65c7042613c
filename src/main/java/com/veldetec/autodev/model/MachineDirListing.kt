/*
 * Serializable directory listing; every field has a default, so absent keys decode as empty, null
 * or false.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class MachineDirListing(
    val path: String = "",
    val parent: String? = null,
    val home: String = "",
    val entries: List<FileEntryDto> = emptyList(),
    val truncated: Boolean = false,
)
