/*
 * Serializable reply with a success flag plus optional machine, project, name and owner strings.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional, so absent keys decode as false or null.
 */
@Serializable
data class ConnectDeviceResponse(
    val ok: Boolean = false,
    val machineId: String? = null,
    val projectId: String? = null,
    val name: String? = null,
    val ownerType: String? = null
)
