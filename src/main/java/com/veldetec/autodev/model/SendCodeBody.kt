/*
 * Serializable request body that carries only one phone number string.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeBody(val phone: String)
