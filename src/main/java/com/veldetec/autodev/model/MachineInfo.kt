/*
 * Serializable machine record; absent keys decode to defaults, so a machine counts as offline
 * unless the data says otherwise.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class MachineInfo(
    val id: String = "",
    val name: String = "",
    val online: Boolean = false,
    val workDirs: List<String> = emptyList(),
)
