/*
 * Serializable contact record whose fields all fall back to defaults when their keys are absent.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ImContact(
    val id: String = "",
    val displayName: String = "",
    val role: String = "",
    val phone: String? = null,
) {
    /**
     * Only the exact role tenant_admin gets the admin label; any other role, even an empty one,
     * reads as member.
     */
    val roleText: String
        get() = if (role == "tenant_admin") "企业管理员" else "成员"
}
