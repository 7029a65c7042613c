/*
 * Wraps loadMachines in a reusable no-argument function object. The coroutine scope, environment
 * and the machine-list and error states it passes along are captured at construction.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.CreatableMachine
import kotlinx.coroutines.CoroutineScope

internal class LoadMachinesAction(
    private val scope: CoroutineScope,
    private val env: AppEnvironment,
    private val machines: MutableState<List<CreatableMachine>?>,
    private val machinesError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        loadMachines(scope, env, machines, machinesError)
    }
}
