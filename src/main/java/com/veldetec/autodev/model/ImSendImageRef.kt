/*
 * Serializable record naming one image by a key and a name, with a Long size.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ImSendImageRef(
    val key: String,
    val name: String,
    val size: Long,
)
