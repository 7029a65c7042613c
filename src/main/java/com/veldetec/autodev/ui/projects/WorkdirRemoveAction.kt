/*
 * This is the remove callback for one directory row. It builds the list without that path and
 * hands it to saveWorkdirs together with the shared states and callback.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import kotlinx.coroutines.CoroutineScope

/**
 * 从当前目录列表中移除 [d]，再保存剩余的目录。
 */
internal class WorkdirRemoveAction(
    private val dirs: MutableState<List<String>>,
    private val d: String,
    private val scope: CoroutineScope,
    private val env: AppEnvironment,
    private val machineId: String,
    private val onDirsChanged: (List<String>) -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // filterNot drops every entry equal to d; for example, [/a, /b, /a] with d /a gives [/b].
        // If d is absent, the result has the same content as the current list. dirs.value itself
        // is not assigned here.
        val next = dirs.value.filterNot { it == d }
        saveWorkdirs(scope, env, machineId, onDirsChanged, busy, error, dirs, next)
    }
}
