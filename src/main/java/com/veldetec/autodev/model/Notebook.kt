/*
 * Serializable notebook record holding items, optional execution ids, timestamps and a status
 * string, with properties derived from that status.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class Notebook(
    val id: String = "",
    val title: String = "",
    val status: String = "pending",
    val executingProjectId: String? = null,
    val executingSessionId: String? = null,
    val createdAt: Double = 0.0,
    val updatedAt: Double = 0.0,
    val items: List<NotebookItem> = emptyList()
) {
    /**
     * An exact, case-sensitive match, so a notebook decoded without a status counts as pending.
     */
    val isPending: Boolean get() = status == "pending"
    val statusText: String get() = notebookStatusText(status)
}
