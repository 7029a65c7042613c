package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** Named external URL (keys `name`/`url`). */
@Serializable
data class ProjectExtraUrl(
    val name: String = "",
    val url: String = ""
)
