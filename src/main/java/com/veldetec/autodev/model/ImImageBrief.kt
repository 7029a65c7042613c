/*
 * Serializable image summary in which key is required, while name and size fall back to defaults.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ImImageBrief(
    val key: String,
    val name: String = "图片",
    val size: Long = 0,
)
