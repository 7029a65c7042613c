/*
 * Serializable named preview URL, flagged as default or not; its url doubles as id.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * 预览链接。
 */
@Serializable
data class PreviewLink(
    val name: String,
    val url: String,
    val isDefault: Boolean,
) {
    val id: String get() = url
    val display: String get() = url.removePrefix("https://").removePrefix("http://")
}
