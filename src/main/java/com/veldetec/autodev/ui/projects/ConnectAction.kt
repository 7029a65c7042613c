/*
 * Checks a pairing code and connects a device in a coroutine. Shared MutableState holders carry
 * the busy flag, the error text, the dialog visibility and the machine id for the next step.
 * connectAction wraps connect in a no-argument lambda.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The lambda captures the state holders, so each call reads the code as it is at that moment.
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

/**
 * 用 8 位配对码连接电脑:码不足 8 位时就地提示;成功后关闭对话框,交给 [pairingMachineId] 引导配置工作目录。
 */
internal fun connect(
    scope: CoroutineScope,
    connectCode: MutableState<String>,
    connectBusy: MutableState<Boolean>,
    connectError: MutableState<String>,
    env: AppEnvironment,
    showConnect: MutableState<Boolean>,
    pairingMachineId: MutableState<String?>
) {
    // Trimming lets " 1234ABCD " pass with 8 characters, while 7 characters set the error and
    // launch nothing.
    val code = connectCode.value.trim()
    if (code.length != 8) {
        connectError.value = "请输入 8 位配对码"
        return
    }
    // The busy flag is set and any earlier error is cleared before the launch.
    connectBusy.value = true
    connectError.value = ""
    scope.launch {
        val (machineId, err) = env.projects.connectDevice(code)
        // Busy is reset on both failure and success.
        connectBusy.value = false
        // On failure the dialog and the typed code stay, so the user can retry.
        if (err != null) connectError.value = err else {
            showConnect.value = false
            connectCode.value = ""
            pairingMachineId.value = machineId
        }
    }
}
