/*
 * Serializable pointer to forwarded content in one of two shapes: delivery fills projectId,
 * sessionId, seq and index, while imFile fills only fileId.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ImForwardRef(
    val projectId: String? = null,
    val sessionId: String? = null,
    val seq: Int? = null,
    val index: Int? = null,
    val fileId: String? = null,
) {
    /**
     * True only for the imFile shape, where fileId is set and projectId is null.
     */
    val isImFile: Boolean
        get() = fileId != null && projectId == null

    companion object {
        fun delivery(projectId: String, sessionId: String, seq: Int, index: Int) =
            ImForwardRef(projectId = projectId, sessionId = sessionId, seq = seq, index = index)

        fun imFile(fileId: String) =
            ImForwardRef(fileId = fileId)
    }
}
