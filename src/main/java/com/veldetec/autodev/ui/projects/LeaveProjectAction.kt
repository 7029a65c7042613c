/*
 * Leaves the project by its id alone and writes the returned message, or null, into loadError.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.Project

internal suspend fun leaveProjectAction(
    env: AppEnvironment,
    target: Project,
    loadError: MutableState<String?>
) {
    loadError.value = env.projects.leaveProject(target.id)
}
