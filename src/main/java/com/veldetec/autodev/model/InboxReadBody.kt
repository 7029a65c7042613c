package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/** 收件箱已读：按 [ids]，或 [all] 全部。 */
@Serializable
data class InboxReadBody(
    val ids: List<String>? = null,
    val all: Boolean? = null,
)
