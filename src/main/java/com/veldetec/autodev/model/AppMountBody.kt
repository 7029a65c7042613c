/*
 * Serializable payload pairing a capability id with an enabled flag.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class AppMountBody(
    val capabilityId: String,
    val enabled: Boolean,
)
