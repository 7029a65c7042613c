/*
 * Drives phone login through four modes that share one phone field: code login, password login,
 * password reset, and registration after the server reports an unknown number. Phone, code, mode
 * and the resend countdown survive recreation through rememberSaveable, while passwords and
 * messages use plain remember. submit validates the fields for the current mode and then runs the
 * matching auth call in a coroutine. It maps failures into errorText, or, for an unregistered
 * number, switches to REGISTER and shows the server's message as info. The resend countdown ticks
 * down once a second by relaunching an effect keyed on its own value.
 */
package com.veldetec.autodev.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.net.ApiError
import com.veldetec.autodev.ui.settings.VerificationCodeRow
import com.veldetec.autodev.ui.settings.sendVerificationCode

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 登录方式：验证码、密码、忘记密码(短信重置)、新号注册(验证码 + 设置密码)。 */
private enum class LoginMode { CODE, PASSWORD, RESET, REGISTER }

/**
 * A successful call changes nothing on this screen; only failures, mode switches and the
 * submitting flag are reflected here.
 */
@Composable
fun LoginScreen(env: AppEnvironment) {
    var mode by rememberSaveable { mutableStateOf(LoginMode.CODE) }
    // Prefilled once from the last phone held by env.auth, after which rememberSaveable keeps the
    // user's edits.
    var phone by rememberSaveable { mutableStateOf(env.auth.lastPhone.value) }
    var code by rememberSaveable { mutableStateOf("") }
    // 记住密码：预填上次登录成功的密码
    var password by remember { mutableStateOf(env.auth.getSavedPassword().orEmpty()) }
    var newPassword by remember { mutableStateOf("") }
    // Seconds left before another code can be requested; it is saveable so a rotation does not
    // restart the wait.
    val countdown = rememberSaveable { mutableStateOf(0) }
    val sending = remember { mutableStateOf(false) }
    val infoText = remember { mutableStateOf<String?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // 重置密码与注册都要输入新密码
    val setsPassword = mode == LoginMode.RESET || mode == LoginMode.REGISTER

    // Each decrement changes the key, which restarts this effect; for example, a value of 3 takes
    // three one-second steps to 0, where the effect stops.
    LaunchedEffect(countdown.value) {
        if (countdown.value > 0) { delay(1000); countdown.value-- }
    }

    // Clears both messages so text from the previous mode never shows under the new one; the
    // entered fields are kept.
    fun switchTo(next: LoginMode) {
        mode = next; errorText.value = null; infoText.value = null
    }

    fun submit() {
        // The checks run in order and the first match wins. For example, REGISTER with a code but
        // no new password gives "请输入新密码". PASSWORD is the only mode that skips the code check.
        errorText.value = when {
            phone.isBlank() -> "请输入手机号"
            mode != LoginMode.PASSWORD && code.isBlank() -> "请输入验证码"
            mode == LoginMode.PASSWORD && password.isEmpty() -> "请输入密码"
            setsPassword && newPassword.isEmpty() -> "请输入新密码"
            else -> null
        }
        // A second tap while a request is running fails here, so it never launches another call.
        if (errorText.value != null || submitting) return
        submitting = true
        scope.launch {
            // The catch order matters: NeedRegister is caught before the general ApiError, and any
            // other Exception becomes a network message; submitting is reset in finally on every
            // path.
            try {
                when (mode) {
                    LoginMode.CODE -> env.auth.loginWithCode(phone, code)
                    LoginMode.PASSWORD -> env.auth.loginWithPassword(phone, password)
                    LoginMode.RESET -> env.auth.resetPasswordAndLogin(phone, code, newPassword)
                    // Registration reuses code login and passes a third argument, the password to
                    // set.
                    LoginMode.REGISTER -> env.auth.loginWithCode(phone, code, newPassword)
                }
            } catch (e: ApiError.NeedRegister) {
                // 新手机号：设置密码后以验证码注册登录
                switchTo(LoginMode.REGISTER)
                // switchTo clears infoText, so the server's message has to be set after the
                // switch.
                infoText.value = e.message
            } catch (e: ApiError) { errorText.value = e.message }
            catch (e: Exception) { errorText.value = "登录失败,请检查网络" }
            finally { submitting = false }
        }
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.height(48.dp))
            Text(
                when (mode) {
                    LoginMode.RESET -> "重置密码"
                    LoginMode.REGISTER -> "注册"
                    else -> "登录"
                },
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(8.dp))

            // One phone field serves every mode, so switching modes keeps the number.
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )

            if (mode == LoginMode.PASSWORD) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            } else {
                // The code row appears in every mode except PASSWORD, with the send button gated
                // by the sending flag and the countdown.
                VerificationCodeRow(code, { code = it }, countdown.value, canSend = !sending.value) {
                    if (phone.isBlank()) {
                        errorText.value = "请输入手机号"
                    } else {
                        // sending is set before the launch so the send button is disabled at once,
                        // and old messages are cleared; sendVerificationCode receives the info,
                        // countdown, error and sending states.
                        sending.value = true; errorText.value = null; infoText.value = null
                        scope.launch { sendVerificationCode(env, phone, infoText, countdown, errorText, sending) }
                    }
                }
            }

            // RESET and REGISTER both need a new password; only the label differs between them.
            if (setsPassword) {
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (mode == LoginMode.RESET) "新密码" else "设置密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            }

            // Disabled while submitting, with a spinner in place of the label, which also blocks
            // double submission.
            Button(
                onClick = { submit() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !submitting,
            ) {
                if (submitting) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text(
                    when (mode) {
                        LoginMode.RESET -> "重置并登录"
                        LoginMode.REGISTER -> "注册并登录"
                        else -> "登录"
                    },
                )
            }

            infoText.value?.let {
                Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            errorText.value?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }

            // CODE and PASSWORD link to each other, PASSWORD also links to RESET, and RESET and
            // REGISTER only link back to CODE; REGISTER is entered only through the NeedRegister
            // catch in submit.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                when (mode) {
                    LoginMode.CODE -> TextButton(onClick = { switchTo(LoginMode.PASSWORD) }) { Text("密码登录") }
                    LoginMode.PASSWORD -> {
                        TextButton(onClick = { switchTo(LoginMode.CODE) }) { Text("验证码登录") }
                        TextButton(onClick = { switchTo(LoginMode.RESET) }) { Text("忘记密码") }
                    }
                    else -> TextButton(onClick = { switchTo(LoginMode.CODE) }) { Text("返回登录") }
                }
            }
        }
    }
}
