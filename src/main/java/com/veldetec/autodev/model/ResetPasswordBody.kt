/*
 * Serializable body that pairs a phone number and code with a new password.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordBody(
    val phone: String,
    val code: String,
    val newPassword: String,
)
