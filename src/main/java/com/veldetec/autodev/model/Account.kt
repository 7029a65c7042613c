/*
 * Account record that is serializable with defaults for every field; a non-null tenantId marks it
 * as an enterprise account.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val id: String = "",
    val tenantId: String? = null,
    val role: String = "developer",
    val displayName: String? = null,
    val tenantName: String? = null,
    val switchable: Boolean = true,
) {
    val isEnterprise: Boolean get() = tenantId != null

    val label: String
        get() = when {
            tenantId == null -> "个人版"
            // A null or empty tenant name falls through to the plain enterprise label.
            !tenantName.isNullOrEmpty() -> "企业版 · $tenantName"
            else -> "企业版"
        }
}
