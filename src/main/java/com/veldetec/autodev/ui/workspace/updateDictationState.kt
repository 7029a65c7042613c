/*
 * Sets showDictation to true once ensureVoiceCompute reports true; a false result leaves the flag
 * unchanged.
 */
package com.veldetec.autodev.ui.workspace

import androidx.compose.runtime.MutableState

import com.veldetec.autodev.store.WorkspaceStore

// 语音算力就绪后才显示听写
internal suspend fun updateDictationState(
    store: WorkspaceStore,
    showDictation: MutableState<Boolean>,
) {
    if (store.ensureVoiceCompute()) showDictation.value = true
}
