/*
 * Holds one session's metadata as a serializable record, with a default for every field so
 * decoding can fill in any that are absent; the getters below turn the raw status and orchestrate
 * flag into checks and display text.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionMeta(
    val id: String = "",
    val projectId: String = "",
    val title: String = "新会话",
    val claudeSessionId: String? = null,
    val status: String = "idle",
    val createdAt: Double = 0.0,
    val msgCount: Int = 0,
    val totalTokens: Int? = null,
    val userId: String? = null,
    val permissionMode: String? = null,
    val orchestrate: Boolean? = null,
    val parentSessionId: String? = null,
    val taskId: String? = null,
    val shareId: String? = null,
    val guestKey: String? = null,
) {
    val isRunning: Boolean get() = status == "running"
    /**
     * Both null and false count as not orchestrated.
     */
    val isOrchestrate: Boolean get() = orchestrate == true
    /**
     * Any status other than "running" or "queued", including unknown values, gets the idle label.
     */
    val statusText: String get() = when (status) {
        "running" -> "执行中"
        "queued" -> "排队"
        else -> "空闲"
    }
}
