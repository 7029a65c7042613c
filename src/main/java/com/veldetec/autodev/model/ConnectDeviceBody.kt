/*
 * Serializable body with one required code string; it has no default, so decoding input without it
 * fails.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ConnectDeviceBody(
    val code: String,
)
