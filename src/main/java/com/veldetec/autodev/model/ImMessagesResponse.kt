package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ImMessagesResponse(
    val messages: List<ImMessage> = emptyList(),
)
