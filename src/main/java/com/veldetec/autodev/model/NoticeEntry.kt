/*
 * Serializable session notice whose key is its session id and whose display title is derived from
 * its kind and error flag.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class NoticeEntry(
    val pid: String,
    val sid: String,
    val kind: SessionNotice.Kind,
    val isError: Boolean? = null,
    val n: Int,
    val ts: Long,
    val title: String? = null,
) {
    val key: String get() = sid
    /**
     * System notices prefer the given title, and question notices ignore isError. For other kinds,
     * a null isError counts as completed.
     */
    val titleText: String get() = when {
        kind == SessionNotice.Kind.system -> title ?: "平台通知"
        kind == SessionNotice.Kind.question -> "需要你的确认"
        isError == true -> "回合出错"
        else -> "回合完成"
    }
}
