/*
 * Holds the navigation route patterns, plus builders whose output must match the placeholder
 * patterns.
 */
package com.veldetec.autodev.app

import android.net.Uri

/** 路由常量。 */
object Routes {
    const val LOGIN = "login"
    const val PROJECTS = "projects"
    const val WORKSPACE = "workspace/{projectId}?sid={sid}"
    const val SETTINGS = "settings"
    const val PASSWORD = "password"     // 改密页
    const val PROFILE_NAME = "profile-name"   // 姓名编辑
    const val PROFILE_PHONE = "profile-phone" // 手机绑定编辑
    const val NOTICES = "notices"       // 站内消息列表
    const val NOTEBOOKS = "notebooks"   // 笔记列表
    const val NOTEBOOK = "notebook/{id}" // 笔记详情
    const val BILLING = "billing"       // 套餐与用量
    const val IM = "im"                         // 站内 IM 会话列表
    const val IM_CHAT = "imChat/{peerId}?name={name}"  // IM 聊天页

    /**
     * A null sid leaves out the query entirely: workspace("p1") gives "workspace/p1", and
     * workspace("p1", "s2") gives "workspace/p1?sid=s2". Neither value is encoded.
     */
    fun workspace(projectId: String, sid: String? = null): String =
        if (sid == null) "workspace/$projectId" else "workspace/$projectId?sid=$sid"

    fun notebook(id: String): String = "notebook/$id"

    /**
     * Only the name is URI-encoded, so imChat("u7", "A B") yields "imChat/u7?name=A%20B".
     */
    fun imChat(peerId: String, name: String? = null): String =
        if (name == null) "imChat/$peerId" else "imChat/$peerId?name=${Uri.encode(name)}"
}
