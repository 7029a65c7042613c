/*
 * Serializable name and workdir; adoptDir is optional and becomes null when missing from decoded
 * input.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateServiceBody(
    val name: String,
    val workdir: String,
    val adoptDir: String? = null,
)
