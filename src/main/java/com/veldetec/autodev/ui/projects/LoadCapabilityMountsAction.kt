/*
 * Wraps the dialog's load call as a no-argument function that holds the scope, environment,
 * project and both state holders, so callers can trigger it without passing them.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.AppMountsApp
import com.veldetec.autodev.model.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Function reference to the dialog's load step: fills [appsState] or reports
 * through [errorState].
 */
internal class LoadCapabilityMountsAction(
    private val scope: CoroutineScope,
    private val env: AppEnvironment,
    private val project: Project,
    private val errorState: MutableState<String?>,
    private val appsState: MutableState<List<AppMountsApp>?>,
) : () -> Unit {
    override fun invoke() {
        // The arguments pass through unchanged, with errorState before appsState.
        capabilityMountsDialogLoad(scope, env, project, errorState, appsState)
    }
}
