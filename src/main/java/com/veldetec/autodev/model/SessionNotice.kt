/*
 * Holds one serializable session notice (turn result, question or platform message) and derives
 * display title and body from whichever optional fields are set, falling back to fixed text.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionNotice(
    val projectId: String? = null,
    val sessionId: String? = null,
    val sessionTitle: String? = null,
    val kind: Kind,
    val content: String? = null,
    val isError: Boolean? = null,
    val questionVariant: String? = null,
    val id: String? = null,
    val title: String? = null,
    val body: String? = null,
    val link: String? = null,
    val uid: String? = null,
    val ts: Long,
) {
    enum class Kind {
        result,
        question,
        system,
    }

    val isSystem: Boolean get() = kind == Kind.system
    /**
     * Prefers sessionId, then id; when both are null the key is empty, so all such notices share
     * it.
     */
    val noticeKey: String get() = sessionId ?: id ?: ""

    val titleText: String
        get() =
            when (kind) {
                Kind.system -> title ?: "平台通知"
                Kind.question -> "需要你的确认"
                else -> if (isError == true) "回合出错" else "回合完成"
            }

    val bodyText: String
        get() =
            when (kind) {
                // System bodies fall back to title, then the fixed label; other kinds fall back to
                // titleText.
                Kind.system -> body ?: title ?: "平台通知"
                else -> content ?: titleText
            }
}
