/*
 * Serializable record of an app with its metadata and list of capabilities.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts JSON with missing keys.
 */
@Serializable
data class AppMountsApp(
    val appId: String = "",
    val name: String = "",
    val description: String = "",
    val icon: String = "",
    val admin: String = "project",
    val canMount: Boolean = false,
    val capabilities: List<AppMountsCapability> = emptyList(),
)
