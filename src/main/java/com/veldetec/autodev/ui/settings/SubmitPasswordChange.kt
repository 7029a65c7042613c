/*
 * Sends a password change through env.auth and reports back via passed-in Compose state: success
 * on completion, errorText on failure, and submitting reset in all paths.
 */
package com.veldetec.autodev.ui.settings

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.net.ApiError

/** 提交修改密码请求;旧密码模式带当前密码,验证码模式带短信验证码。 */
internal suspend fun submitPasswordChange(
    noPassword: Boolean,
    env: AppEnvironment,
    mode: VerifyMode,
    current: String,
    code: String,
    next: String,
    success: MutableState<Boolean>,
    errorText: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    try {
        // With a password, only one proof goes out: current for non-SMS modes, code for SMS;
        // noPassword sends neither.
        val curr = if (!noPassword && mode != VerifyMode.SMS) current else null
        val codeArg = if (!noPassword && mode == VerifyMode.SMS) code else null
        env.auth.changePassword(
            curr,
            codeArg,
            next,
        )
        success.value = true
    } catch (e: ApiError) {
        errorText.value = e.message
    } catch (_: Exception) {
        errorText.value = "修改失败,请稍后再试"
    } finally {
        submitting.value = false
    }
}
