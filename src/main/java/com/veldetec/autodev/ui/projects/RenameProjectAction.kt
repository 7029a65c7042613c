/*
 * Renames a project on its server, stores the result in loadError, and then resets the rename
 * state.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.Project

internal suspend fun renameProjectAction(
    env: AppEnvironment,
    target: Project,
    name: String,
    loadError: MutableState<String?>,
    renameBusy: MutableState<Boolean>,
    pendingRename: MutableState<Project?>
) {
    loadError.value = env.projects.renameProject(target.serverId, target.id, name)
    // The reset happens after every call, success or failure, so the busy flag and pendingRename
    // both end cleared.
    renameBusy.value = false
    pendingRename.value = null
}
