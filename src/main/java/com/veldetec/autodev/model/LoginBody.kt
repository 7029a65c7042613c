/*
 * Serializable payload built around a required phone, with every other field optional.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * Each optional field defaults to null, so callers can set only the ones they need.
 */
@Serializable
data class LoginBody(
    val phone: String, val code: String? = null, val password: String? = null,
    val newPassword: String? = null, val accountId: String? = null,
)
