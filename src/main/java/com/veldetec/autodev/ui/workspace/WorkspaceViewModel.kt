/*
 * Keeps the store and its coroutine scope across configuration changes; when cleared, it stops the
 * store first, then cancels the scope.
 */
package com.veldetec.autodev.ui.workspace

import androidx.lifecycle.ViewModel

import com.veldetec.autodev.store.WorkspaceStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** 跨配置变更保留状态与协程；onCleared 时停止 store 并取消 scope */
class WorkspaceViewModel(
    val store: WorkspaceStore,
    private val storeScope: CoroutineScope,
) : ViewModel() {
    override fun onCleared() {
        store.stop()
        storeScope.cancel()
    }
}
