/*
 * Refreshes the project list and writes the returned error, or null, into loadError.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment

internal suspend fun refreshAction(env: AppEnvironment, loadError: MutableState<String?>) {
    loadError.value = env.projects.refresh()
}
