/*
 * Binds a toggle callback to one app: it keeps the scope, states, environment, project and
 * context, and forwards each call with a capability and a flag to capabilityMountsDialogToggle.
 */
package com.veldetec.autodev.ui.projects

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.AppMountsApp
import com.veldetec.autodev.model.AppMountsCapability
import com.veldetec.autodev.model.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Per-(app, capability) toggle: forwards to [capabilityMountsDialogToggle]
 * together with the owning app's name.
 */
internal class ToggleCapabilityHandler(
    private val app: AppMountsApp,
    private val scope: CoroutineScope,
    private val busyIdState: MutableState<String?>,
    private val appsState: MutableState<List<AppMountsApp>?>,
    private val env: AppEnvironment,
    private val project: Project,
    private val context: Context,
) : (AppMountsCapability, Boolean) -> Unit {
    override fun invoke(cap: AppMountsCapability, enabled: Boolean) {
        // Only app.name is passed, so the call identifies the app by name next to the capability
        // and the requested state.
        capabilityMountsDialogToggle(
            scope, busyIdState, appsState, env, project, context, app.name, cap, enabled,
        )
    }
}
