package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * 当前登录用户摘要。
 *
 * 字段含义：
 *   - id           : 用户 ID
 *   - tenantId     : 租户 ID；**空字符串 = 个人账号**
 *   - username     : 登录名
 *   - displayName  : 显示名，可空
 *   - role         : 角色，"tenant_admin" 为企业管理员
 *   - status       : 账号状态
 *   - createdAt    : 创建时间
 *   - phone        : 已绑定的手机号，可空
 *   - hasPassword  : 是否设置过密码，可空
 *
 * phone / hasPassword 缺失时为 null；null（未知）与 false（未设置密码）含义不同。
 */
@Serializable
data class SessionUser(
    val id: String = "",
    val tenantId: String = "",
    val username: String = "",
    val displayName: String? = null,
    val role: String = "developer",
    val status: String = "active",
    val createdAt: Double = 0.0,
    val phone: String? = null,
    val hasPassword: Boolean? = null,
) {
    /** 当前账号是否为企业账号（已加入企业）。 */
    val isEnterpriseAccount: Boolean get() = tenantId.isNotEmpty()

    /** 角色中文标签。 */
    val roleText: String
        get() = when {
            // Checked before role, so an account with an empty tenantId shows the personal label
            // even if role is "tenant_admin".
            tenantId.isEmpty() -> "个人版"
            // Only an exact "tenant_admin" match counts; every other role, including the default
            // "developer", falls through to member.
            role == "tenant_admin" -> "企业管理员"
            else -> "成员"
        }

    /** 是否已确认未设密码（区别于 unknown/null）。 */
    val hasNoPassword: Boolean get() = hasPassword == false
}
