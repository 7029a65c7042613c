/*
 * Lets the user change or set their password. An account without a password sees only the
 * new-password field and needs nothing else to submit. Others choose old-password or SMS
 * verification with chips. State lives in remembered MutableStates that are passed to
 * sendVerificationCode and submitPasswordChange, which run in the screen's scope after their busy
 * flag is set. A countdown effect ticks once a second to hold back resending, and a success dialog
 * leaves through onBack.
 */
package com.veldetec.autodev.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 修改密码的验证方式:旧密码或发往绑定手机号的短信验证码。 */
enum class VerifyMode { PASSWORD, SMS }

/** 修改 / 设置密码。未设过密码的账号直接设置新密码,无需验证。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePasswordScreen(env: AppEnvironment, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val user by env.auth.user.collectAsState()
    // This is true only when the user is loaded and has no password. A null user counts as having
    // one, so the verification inputs stay visible.
    val noPassword = user?.hasNoPassword == true
    // A missing phone becomes "", which disables sending codes through canSend.
    val phone = user?.phone ?: ""

    val mode = remember { mutableStateOf(VerifyMode.PASSWORD) }
    val current = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    // The countdown is in seconds, and 0 means a new code may be requested.
    val countdown = remember { mutableStateOf(0) }
    val sending = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val infoText = remember { mutableStateOf<String?>(null) }
    val success = remember { mutableStateOf(false) }

    // The effect is keyed on the countdown value, so each decrement restarts it. That repeats
    // about once a second until 0, so a countdown set to 60 runs down over about a minute.
    LaunchedEffect(countdown.value) {
        if (countdown.value > 0) { delay(1000); countdown.value-- }
    }

    // noPassword short-circuits verification. Otherwise only the field of the current mode counts,
    // and text left in the other mode's field is ignored.
    val verified = noPassword || when (mode.value) {
        VerifyMode.PASSWORD -> current.value.isNotBlank()
        VerifyMode.SMS -> code.value.isNotBlank()
    }
    // canSubmit also requires a non-blank new password and no submission in flight, so a double
    // tap cannot send twice.
    val canSubmit = verified && next.value.isNotBlank() && !submitting.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (noPassword) "设置密码" else "修改密码") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().imePadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // This whole verification block is skipped when no password exists yet.
            if (!noPassword) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = mode.value == VerifyMode.PASSWORD, onClick = { mode.value = VerifyMode.PASSWORD },
                        label = { Text("旧密码验证") })
                    FilterChip(selected = mode.value == VerifyMode.SMS, onClick = { mode.value = VerifyMode.SMS },
                        label = { Text("短信验证") })
                }
                if (mode.value == VerifyMode.PASSWORD) {
                    OutlinedTextField(
                        value = current.value,
                        onValueChange = { current.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("当前密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                } else {
                    // Only digits are kept, up to 6, so "12a3 456789" becomes "123456".
                    VerificationCodeRow(
                        code.value, { code.value = it.filter(Char::isDigit).take(6) },
                        countdown.value, canSend = !sending.value && phone.isNotEmpty(),
                    ) {
                        // sending is set before the launch so the button disables at once. Old
                        // messages are cleared so only this attempt's result shows.
                        sending.value = true; errorText.value = null; infoText.value = null
                        scope.launch { sendVerificationCode(env, phone, infoText, countdown, errorText, sending) }
                    }
                    Text(
                        "验证码发往 $phone",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            OutlinedTextField(
                value = next.value,
                onValueChange = { next.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("新密码") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            Button(
                onClick = {
                    submitting.value = true; errorText.value = null
                    scope.launch {
                        // The current mode and field values are read when the button is clicked
                        // and passed in, along with the states the helper needs to report success,
                        // errors and the end of submission.
                        submitPasswordChange(noPassword, env, mode.value, current.value, code.value, next.value,
                            success, errorText, submitting)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = canSubmit,
            ) {
                // The spinner replaces the label while submitting.
                if (submitting.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("确认修改")
            }
            // infoText and errorText are separate states, so a notice and an error can show at the
            // same time.
            infoText.value?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            errorText.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // onDismissRequest does nothing, so only the button closes the dialog. It resets success
    // before calling onBack.
    if (success.value) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { success.value = false; onBack() }) { Text("好") } },
            title = { Text("密码已修改") },
        )
    }
}

/** 验证码输入框与「获取验证码」按钮：倒计时未到 0 或 [canSend] 为 false 时按钮不可点。 */
@Composable
internal fun VerificationCodeRow(
    code: String,
    onCodeChange: (String) -> Unit,
    countdown: Int,
    canSend: Boolean,
    onSend: () -> Unit,
) {
    // The field takes the width left over beside the send button.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = code,
            onValueChange = onCodeChange,
            modifier = Modifier.weight(1f),
            label = { Text("验证码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        // The button is enabled only when the countdown is 0 and the caller allows sending. While
        // counting, it shows the seconds left.
        TextButton(onClick = onSend, enabled = countdown == 0 && canSend) {
            Text(if (countdown > 0) "${countdown}s 后重发" else "获取验证码")
        }
    }
}
