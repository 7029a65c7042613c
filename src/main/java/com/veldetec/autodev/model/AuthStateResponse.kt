/*
 * Holds an auth state payload; kotlinx.serialization fills in false or null for any missing field.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthStateResponse(
    val initialized: Boolean = false,
    val user: SessionUser? = null,
    val accounts: List<Account>? = null
)
