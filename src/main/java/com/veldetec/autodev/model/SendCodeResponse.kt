/*
 * Serializable response whose two flags default to null, so absent keys still decode.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeResponse(
    val ok: Boolean? = null,
    val devBypass: Boolean? = null,
)
