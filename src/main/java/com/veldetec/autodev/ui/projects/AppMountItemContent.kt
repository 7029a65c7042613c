/*
 * Renders one row of the lazy mounts list by casting the row's entry to an app, reading the shared
 * busy id, and passing both with a remembered toggle handler to AppMountGroup.
 */
package com.veldetec.autodev.ui.projects

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.AppMountsApp
import com.veldetec.autodev.model.Project
import kotlinx.coroutines.CoroutineScope

/** Item composable for the mounts list: renders one [AppMountGroup] per app,
 *  with a remembered toggle handler keyed on the captured dependencies. */
class AppMountItemContent(
    private val items: List<Any>,
    private val scope: CoroutineScope,
    private val env: AppEnvironment,
    private val project: Project,
    private val context: Context,
    private val busyIdState: MutableState<String?>,
    private val appsState: MutableState<List<AppMountsApp>?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Each entry at a rendered index must be an AppMountsApp; any other type throws
        // ClassCastException.
        val app = items[index] as AppMountsApp
        val busyId = busyIdState.value
        // The keys leave out the two state holders, so the handler is rebuilt only when the scope,
        // environment, project, context or app changes.
        val onToggle = remember(scope, env, project, context, app) {
            ToggleCapabilityHandler(
                app = app,
                scope = scope,
                busyIdState = busyIdState,
                appsState = appsState,
                env = env,
                project = project,
                context = context,
            )
        }
        AppMountGroup(app, busyId, onToggle)
    }
}
