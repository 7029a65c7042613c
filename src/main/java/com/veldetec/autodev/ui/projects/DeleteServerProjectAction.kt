/*
 * Deletes a project from its server by serverId and id, and writes the returned text, or null,
 * into loadError.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.Project

internal suspend fun deleteServerProjectAction(
    env: AppEnvironment,
    target: Project,
    loadError: MutableState<String?>
) {
    loadError.value = env.projects.deleteServerProject(target.serverId, target.id)
}
