/*
 * Serializable payload that pairs the target and kind strings with a list of ImSendImageRef
 * entries.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ImSendImagesBody(
    val to: String,
    val kind: String,
    val images: List<ImSendImageRef>,
)
