/*
 * Sends a deny response for the whole question, then clears the submitting flag.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.runtime.MutableState

import com.veldetec.autodev.model.QuestionPayload
import com.veldetec.autodev.model.RespondRequest
import com.veldetec.autodev.store.WorkspaceStore

/**
 * 提交拒绝:把整个问题当一次 deny 发走,free text 当拒绝原因;成功后重置提交态。
 */
private suspend fun submitDeny(
    store: WorkspaceStore,
    payload: QuestionPayload,
    reason: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    // An empty reason is sent as a null message rather than an empty string.
    store.respond(
        RespondRequest(
            id = payload.id,
            behavior = "deny",
            message = reason.value.ifEmpty { null },
        ),
    )
    submitting.value = false
}
