/*
 * Serializable body; either field may be absent and then decodes as null.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class SwitchAccountBody(
    val accountId: String? = null,
    val target: String? = null
)
