/*
 * Serializable value describing one machine: its owner, online state and working directories.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty, false or null.
 */
@Serializable
data class CreatableMachine(
    val id: String = "",
    val name: String = "",
    val ownerUserId: String? = null,
    val ownerTenantName: String? = null,
    val managedByName: String? = null,
    val online: Boolean = false,
    val workDirs: List<String> = emptyList(),
)
