/*
 * Unbinds by the project's serverId rather than its id, and writes the result, or null, into
 * loadError.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.Project

internal suspend fun unbindDeviceAction(
    env: AppEnvironment,
    target: Project,
    loadError: MutableState<String?>
) {
    loadError.value = env.projects.unbindDevice(target.serverId)
}
