/*
 * Sends an SMS code through env.auth and writes the result into passed-in Compose state: countdown
 * on success, errorText on failure, and sending reset in all paths.
 */
package com.veldetec.autodev.ui.settings

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.net.ApiError

/** 发送验证码并启动 60 秒倒计时;devBypass 时提示固定验证码 000000。 */
internal suspend fun sendVerificationCode(
    env: AppEnvironment,
    phone: String,
    infoText: MutableState<String?>,
    countdown: MutableState<Int>,
    errorText: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        val res = env.auth.sendCode(phone)
        // devBypass=true 时验证码固定为 000000
        if (res.devBypass == true) {
            infoText.value = "当前环境未配置短信服务:验证码为 000000"
        }
        // Reached only if sendCode returns, so a failure leaves countdown as it was.
        countdown.value = 60
    } catch (e: ApiError) {
        errorText.value = e.message
    } catch (_: Exception) {
        errorText.value = "发送失败,请检查网络"
    } finally {
        sending.value = false
    }
}
