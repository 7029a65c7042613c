/*
 * Binds one machine, mc, into a no-argument callback. The callback calls pickMachine with the
 * selected-machine state, the environment and the work-dir state.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.CreatableMachine

internal class PickMachineAction(
    private val mc: CreatableMachine,
    private val machine: MutableState<CreatableMachine?>,
    private val env: AppEnvironment,
    private val workdir: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pickMachine(machine, env, workdir, mc)
    }
}
