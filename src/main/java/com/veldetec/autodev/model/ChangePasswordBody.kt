/*
 * Serializable password-change request in which only newPassword is required and the other fields
 * default to null.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordBody(
    val currentPassword: String? = null,
    val smsCode: String? = null,
    val newPassword: String,
)
