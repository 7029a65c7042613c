/*
 * Serializable profile payload: a session user, plus accounts that may be absent.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val user: SessionUser,
    val accounts: List<Account>? = null,
)
