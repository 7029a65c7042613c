/*
 * Submits the form's trimmed name, work dir and chosen folder to create a project on machine m. It
 * then clears the submitting flag and either shows the error or saves the work dir as this
 * machine's last choice and reports the project's name.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.CreatableMachine

internal suspend fun createProject(
    env: AppEnvironment,
    m: CreatableMachine,
    onCreated: (String?) -> Unit,
    name: MutableState<String>,
    workdir: MutableState<String>,
    selectedDir: MutableState<String?>,
    submitting: MutableState<Boolean>,
    submitError: MutableState<String?>,
) {
    val (project, err) = env.projects.createProject(m.id, name.value.trim(), workdir.value, selectedDir.value)
    // Reset before branching, so the form is re-enabled after both success and failure.
    submitting.value = false
    if (err != null) submitError.value = err else {
        env.prefs.setNewProjectLastWorkdir(m.id, workdir.value)
        onCreated(project?.displayName)
    }
}
