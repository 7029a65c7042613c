/*
 * Serializable body carrying a single path string.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class MkdirBody(val path: String)
