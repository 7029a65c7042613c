package com.veldetec.autodev.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional named-tunnel record on a project. Safe to leave at the
 * defaults when no tunnel is configured.
 */
@Serializable
data class ProjectTunnel(
    @SerialName("") val id: String = "",
    @SerialName("slug") val slug: String = "",
    @SerialName("port") val port: Int = 0,
    @SerialName("name") val name: String = "",
    @SerialName("url") val url: String = "",
    @SerialName("enabled") val enabled: Boolean = false,
    @SerialName("createdAt") val createdAt: Double = 0.0
)
