package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

// ── 修改显示名 ──
@Serializable
data class UpdateProfileBody(val displayName: String)
