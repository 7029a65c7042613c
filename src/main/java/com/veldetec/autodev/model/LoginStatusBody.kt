/*
 * Serializable status holding an optional error and a nullable needRegister flag; both default to
 * null.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginStatusBody(val error: String? = null, val needRegister: Boolean? = null)
