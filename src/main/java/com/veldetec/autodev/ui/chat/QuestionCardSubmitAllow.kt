/*
 * Sends the user's picked and custom answers as an allow response, then clears the submitting
 * flag.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.veldetec.autodev.model.QuestionPayload
import com.veldetec.autodev.store.WorkspaceStore

/**
 * 提交放行:组装 [buildAllowRequest] 的 RespondRequest 走 [WorkspaceStore.respond];
 * 完成后重置提交态。
 */
private suspend fun submitAllow(
    store: WorkspaceStore,
    payload: QuestionPayload,
    picked: SnapshotStateMap<Int, List<String>>,
    custom: SnapshotStateMap<Int, String>,
    submitting: MutableState<Boolean>,
) {
    val req = buildAllowRequest(payload, picked, custom)
    store.respond(req)
    // Reached only if respond returns normally; an exception leaves the flag set.
    submitting.value = false
}
