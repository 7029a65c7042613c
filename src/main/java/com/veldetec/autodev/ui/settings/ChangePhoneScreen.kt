/*
 * Renders a form for changing the signed-in user's phone number. The user enters a new number,
 * confirms with the current password unless the account has none, requests an SMS code, and
 * submits number, code and password through env.auth.changePhone. Flags derived on every
 * recomposition from the field state and the collected user decide when each button is enabled. A
 * successful code request starts a 60-second countdown that blocks resending, and a successful
 * change opens a dialog that leads back through onBack.
 */
package com.veldetec.autodev.ui.settings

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.net.ApiError

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Mobile number: 11 digits, starting with 1 followed by 3-9.
private val PHONE_RE = Regex("^1[3-9]\\d{9}$")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePhoneScreen(env: AppEnvironment, onBack: () -> Unit) {
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Unlike phone, code and countdown, the password uses plain remember, so it is not put into
    // saved state and is empty again after recreation such as rotation. The busy flags and
    // messages below reset the same way.
    var password by remember { mutableStateOf("") }
    // Zero means a code may be requested. Because this value is saveable, a restored countdown
    // resumes ticking when the LaunchedEffect restarts with it.
    var countdown by rememberSaveable { mutableStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var infoText by remember { mutableStateOf<String?>(null) }
    var success by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // When user is null, the current phone compares as an empty string, and hasNoPassword falls
    // back to false, so a password is then required.
    val user by env.auth.user.collectAsState()
    // Accounts without a password skip the password confirmation.
    val hasNoPassword = user?.hasNoPassword ?: false

    val phoneValid = PHONE_RE.matches(phone)
    // Re-entering the number already on the account gives phoneValid true but phoneChanged false.
    // Neither button then enables.
    val phoneChanged = phoneValid && phone != (user?.phone ?: "")
    val canSendCode = phoneChanged && (hasNoPassword || password.isNotBlank())
    // Only non-blankness of the code is checked, so a two-digit code still enables submission.
    val canSubmit = phoneChanged && code.isNotBlank() && (hasNoPassword || password.isNotBlank())

    // Keying on countdown makes each decrement cancel and relaunch this effect. It therefore ticks
    // once per second, for example from 60 down to 0, and then idles because nothing runs at 0.
    LaunchedEffect(countdown) {
        if (countdown > 0) { delay(1000); countdown-- }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = {}, navigationIcon = { IconButton(onClick = onBack) {} })
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.height(8.dp))

            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                modifier = Modifier.fillMaxWidth(),
                label = {},
                isError = phone.isNotEmpty() && !phoneValid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )

            // Current password confirmation.
            if (!hasNoPassword) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {},
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.weight(1f),
                    label = {},
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                TextButton(
                    onClick = {
                        if (!sending) {
                            sending = true; errorText = null; infoText = null
                            scope.launch {
                                try {
                                    // Only the phone is sent here, even though canSendCode also
                                    // requires a password for accounts that have one.
                                    val resp = env.auth.sendCode(phone)
                                    // devBypass is nullable, so only an explicit true shows the
                                    // informational message.
                                    if (resp.devBypass == true) {
                                        infoText = "当前环境未配置短信服务:验证码为 000000"
                                    }
                                    // The countdown starts only after a successful response, so a
                                    // failed request can be retried at once. The finally block
                                    // clears sending in every outcome.
                                    countdown = 60
                                } catch (e: ApiError) { errorText = e.message }
                                catch (e: Exception) { errorText = "发送失败,请检查网络" }
                                finally { sending = false }
                            }
                        }
                    },
                    enabled = countdown == 0 && !sending && canSendCode,
                ) {
                    Text(if (countdown > 0) "${countdown}s 后重发" else "获取验证码")
                }
            }
            Text(
                text = "验证码发往新手机号;更换后手机号即登录账号,其他设备需重新登录",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            Button(
                onClick = {
                    if (!submitting && canSubmit) {
                        submitting = true; errorText = null
                        scope.launch {
                            try {
                                // Passwordless accounts send null instead of an empty password.
                                // Messages from an ApiError are shown unchanged, while any other
                                // exception gets a generic message.
                                env.auth.changePhone(phone, code, if (hasNoPassword) null else password)
                                success = true
                            } catch (e: ApiError) { errorText = e.message }
                            catch (e: Exception) { errorText = "更换失败,请稍后再试" }
                            finally { submitting = false }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = canSubmit && !submitting,
            ) {
                // The spinner replaces the label while submitting. The fixed 48dp height keeps the
                // button from changing size.
                if (submitting) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("确认更换")
            }

            // Both messages can show together. A code request clears both, but a submission clears
            // only errorText, so an earlier info message stays visible.
            infoText?.let {
                Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            errorText?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // onDismissRequest is empty, so tapping outside the dialog or pressing back does not close it;
    // only the confirm button does. success is reset before onBack runs.
    if (success) {
        // Confirming the success dialog leaves the screen.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { success = false; onBack() }) {}
            },
            title = {},
            text = {},
        )
    }
}
