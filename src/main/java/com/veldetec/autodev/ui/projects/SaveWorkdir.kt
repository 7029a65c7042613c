/*
 * Failures from the project service go to submitError and leave all other states unchanged. On
 * success, the saved list replaces this machine's work dirs in both the cached list and the
 * current selection.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.CreatableMachine

// Stores the path among the machine's work dirs (unless already known) and selects it.
internal suspend fun saveWorkdir(
    m: CreatableMachine,
    path: String,
    env: AppEnvironment,
    workdir: MutableState<String>,
    submitError: MutableState<String?>,
    machines: MutableState<List<CreatableMachine>?>,
    machine: MutableState<CreatableMachine?>,
) {
    // A path that is already known skips the service call, so only workdir changes.
    if (path in m.workDirs) { workdir.value = path; return }
    val (dirs, err) = env.projects.saveWorkdirs(m.id, m.workDirs + path)
    if (err != null) { submitError.value = err; return }
    // If the service returns no list and no error, m's dirs plus path are used instead.
    val saved = dirs ?: (m.workDirs + path)
    machines.value = (machines.value ?: emptyList()).map { if (it.id == m.id) it.copy(workDirs = saved) else it }
    if (machine.value?.id == m.id) machine.value = m.copy(workDirs = saved)
    workdir.value = path
}
