/*
 * Serializable payload pairing a new phone with its code and optional password.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePhoneBody(
    val phone: String,
    val code: String,
    val currentPassword: String? = null,
)
