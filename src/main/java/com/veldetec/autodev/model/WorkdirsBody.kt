/*
 * Serializable body with one required dirs string list, since it has no default.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkdirsBody(
    val dirs: List<String>,
)
