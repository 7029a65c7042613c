/*
 * Makes the same deleteServerProject call as the first delete action and writes its result, or
 * null, into loadError.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.Project

internal suspend fun deleteServerProjectAgainAction(
    env: AppEnvironment,
    target: Project,
    loadError: MutableState<String?>
) {
    loadError.value = env.projects.deleteServerProject(target.serverId, target.id)
}
