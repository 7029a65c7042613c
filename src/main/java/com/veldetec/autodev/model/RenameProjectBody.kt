/*
 * Serializable body that carries one field, the new name.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class RenameProjectBody(val name: String)
