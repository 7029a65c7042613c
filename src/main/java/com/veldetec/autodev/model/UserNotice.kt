/*
 * Holds one in-site notice, decoded with kotlinx.serialization; readAt stays null until the notice
 * is read, and categoryLabel maps the category to a display label.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

// ── 站内消息 ──────────────────────────────────────

@Serializable
data class UserNotice(
    val id: String,
    val category: String,   // billing / app-request / app，其余归为授权
    val title: String,
    val body: String? = null,
    val link: String? = null,
    val createdAt: Double,
    val readAt: Double? = null    // null = 未读
) {
    /**
     * Has no backing field, so it is recomputed on each access and not serialized; any category
     * outside the three listed falls back to 授权.
     */
    val categoryLabel: String
        get() = when (category) {
            "billing"     -> "账务"
            "app-request" -> "审批"
            "app"         -> "岗位"
            else          -> "授权"
        }
}
