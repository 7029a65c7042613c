/*
 * Serializable response; absent fields decode as canManage false and an empty app list.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class AppMountsResponse(
    val canManage: Boolean = false,
    val apps: List<AppMountsApp> = emptyList()
)
