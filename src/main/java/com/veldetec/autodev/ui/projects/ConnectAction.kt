package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a lambda instead of calling connect now, so connect runs only when it is invoked, using
 * these same state holders.
 */
internal fun connectAction(
    scope: CoroutineScope,
    connectCode: MutableState<String>,
    connectBusy: MutableState<Boolean>,
    connectError: MutableState<String>,
    env: AppEnvironment,
    showConnect: MutableState<Boolean>,
    pairingMachineId: MutableState<String?>
) = { -> connect(scope, connectCode, connectBusy, connectError, env, showConnect, pairingMachineId) }
