/*
 * Holds the app's authentication state as observable flows (phase, session user, identity list,
 * server-initialized flag) and changes them through an ApiClient that reads its token from
 * TokenStore. All three login paths send credentials, store any returned token, then confirm the
 * session through finishLogin, which fetches authState; only a non-null user there moves the phase
 * to LOGGED_IN. The phase starts at BOOTING until bootstrap or a login settles it. Logout and
 * handleUnauthorized delete the token and clear the user, while prefs keep the last phone and
 * account id for later logins.
 */
package com.veldetec.autodev.store

import com.veldetec.autodev.model.Account
import com.veldetec.autodev.model.AuthStateResponse
import com.veldetec.autodev.model.LoginBody
import com.veldetec.autodev.model.ProfileResponse
import com.veldetec.autodev.model.SendCodeResponse
import com.veldetec.autodev.model.SessionUser
import com.veldetec.autodev.model.SwitchAccountBody
import com.veldetec.autodev.net.ApiClient
import com.veldetec.autodev.net.ApiConfig
import com.veldetec.autodev.net.ApiError
import com.veldetec.autodev.net.Endpoints
import com.veldetec.autodev.net.TokenStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 认证状态容器（登录、会话恢复、多身份切换、登出）。
 */
class AuthStore(
    private val tokenStore: TokenStore,
    private val prefs: AppPrefs,
) {
    /**
     * BOOTING is only the initial value; no method here sets it again.
     */
    enum class Phase { BOOTING, LOGGED_OUT, LOGGED_IN }

    private val _phase = MutableStateFlow(Phase.BOOTING)
    val phase: StateFlow<Phase> = _phase

    private val _user = MutableStateFlow<SessionUser?>(null)
    val user: StateFlow<SessionUser?> = _user

    /**
     * Null means no list has been received yet, which differs from an empty list.
     */
    private val _accounts = MutableStateFlow<List<Account>?>(null)
    val accounts: StateFlow<List<Account>?> = _accounts

    /** 服务端是否已初始化。 */
    private val _initialized = MutableStateFlow(true)
    /**
     * Stays true until bootstrap or finishLogin copies the server's value in.
     */
    val initialized: StateFlow<Boolean> = _initialized

    /** 上次登录用的手机号。 */
    val lastPhone = MutableStateFlow(prefs.lastPhone)

    /**
     * The token lambda reads TokenStore on each request, so a token stored later takes effect on
     * the next call without rebuilding the client.
     */
    val api = ApiClient(
        baseURL = { ApiConfig.baseURL },
        tokenProvider = { tokenStore.get() },
    ).also { client ->
        // 静默换发的新 token → 替换本地（已登出时忽略）。
        client.onTokenRenewed = { newToken -> if (_phase.value != Phase.LOGGED_OUT) tokenStore.set(newToken) }
    }

    /** 轻量刷新多身份列表；失败忽略。 */
    suspend fun refreshAccounts() {
        if (_phase.value != Phase.LOGGED_IN) return
        // The list is replaced only when the response has both a user and a non-null accounts
        // list; otherwise the previous list stays.
        try { api.request(Endpoints.authState(), AuthStateResponse.serializer()).let { r ->
            if (r.user != null) r.accounts?.let { _accounts.value = it }
        } } catch (_: Throwable) {}
    }

    /** 已存密码（记住密码）。 */
    fun getSavedPassword(): String? = tokenStore.get(TokenStore.KEY_SAVED_PASSWORD)

    /** 冷启动：请求 authState；有 user 恢复登录，否则显示登录页。 */
    suspend fun bootstrap() {
        try {
            // Any Exception, whether network or parsing, ends on LOGGED_OUT, so the app never
            // stays stuck in BOOTING.
            val s = api.request(Endpoints.authState(), AuthStateResponse.serializer())
            _initialized.value = s.initialized
            val u = s.user
            if (u != null) {
                _user.value = u
                _accounts.value = s.accounts
                _phase.value = Phase.LOGGED_IN
            } else {
                _phase.value = Phase.LOGGED_OUT
            }
        } catch (_: Exception) {
            _phase.value = Phase.LOGGED_OUT
        }
    }

    /** 以验证码登录；可同时设置新密码。 */
    suspend fun loginWithCode(phone: String, code: String, newPassword: String? = null) {
        // Sends the last selected account id from prefs along with the credentials; the password
        // login below does the same.
        val token = api.login(LoginBody(phone = phone, code = code, newPassword = newPassword, accountId = prefs.lastAccountId))
        finishLogin(token, phone, newPassword)
    }

    /** 以密码登录。 */
    suspend fun loginWithPassword(phone: String, password: String) {
        val token = api.login(LoginBody(phone = phone, password = password, accountId = prefs.lastAccountId))
        finishLogin(token, phone, password)
    }

    suspend fun sendCode(phone: String): SendCodeResponse = api.sendSmsCode(phone)

    /** 短信重置密码后登录（忘记密码）。 */
    suspend fun resetPasswordAndLogin(phone: String, code: String, newPassword: String) {
        api.resetPassword(phone = phone, code = code, newPassword = newPassword)
        // Unlike the other login paths, this one sends no accountId.
        val token = api.login(LoginBody(phone = phone, password = newPassword))
        finishLogin(token, phone, newPassword)
    }

    private suspend fun finishLogin(token: String?, phone: String, password: String?) {
        // A null token leaves whatever token is already stored in place.
        if (token != null) tokenStore.set(token)
        try {
            val s = api.request(Endpoints.authState(), AuthStateResponse.serializer())
            val u = s.user ?: run {
                // The token is removed before throwing, so the next request does not reuse a token
                // whose session could not be confirmed.
                tokenStore.delete()
                throw ApiError.BadResponse
            }
            _user.value = u
            _accounts.value = s.accounts
            _initialized.value = s.initialized
            _phase.value = Phase.LOGGED_IN
            lastPhone.value = phone
            prefs.lastPhone = phone
            prefs.lastAccountId = u.id
            // 记住密码：持久化已登录密码。
            if (password != null) tokenStore.set(password, TokenStore.KEY_SAVED_PASSWORD)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so cancelling the coroutine does
            // not wipe the stored token.
            throw e
        } catch (e: Exception) {
            // Any other failure, including the BadResponse above, deletes the token and reaches
            // the caller.
            tokenStore.delete()
            throw e
        }
    }

    suspend fun changePassword(current: String?, code: String? = null, next: String) {
        // 密码修改接口可能签发新 token：有则替换本地。
        val rotatedToken = api.changePassword(current, code, next)
        if (rotatedToken != null) tokenStore.set(rotatedToken)
        // 修改密码后更新「已保存密码（记住密码）」。
        tokenStore.set(next, TokenStore.KEY_SAVED_PASSWORD)
        // 刷新 authState 同步服务端状态。失败不阻塞。
        try {
            val s = api.request(Endpoints.authState(), AuthStateResponse.serializer())
            s.user?.let {
                _user.value = it
                _accounts.value = s.accounts
            }
        } catch (_: Throwable) {}
    }

    /** 编辑手机号：校验短信验证码 + 当前密码后更新。 */
    suspend fun changePhone(phone: String, code: String, currentPassword: String?) {
        // The call returns a pair in which the user and the token are each optional and handled
        // separately.
        val (u, token) = api.changePhone(phone, code, currentPassword)
        if (token != null) tokenStore.set(token)
        if (u != null) _user.value = u
        // The phone is saved even when no user comes back, but lastAccountId is left unchanged.
        lastPhone.value = phone
        prefs.lastPhone = phone
    }

    suspend fun updateDisplayName(name: String) {
        val u = api.updateProfile(displayName = name)
        if (u != null) _user.value = u
    }

    /** 当前身份展示名（"我的"卡片标题）：先取 accounts 里 label；无则退化为 企业版/个人版。 */
    fun currentIdentityLabel(user: SessionUser?, accounts: List<Account>?): String {
        if (user == null) return "个人版"
        // Example: if accounts holds an entry with the user's id and label "Team A", the result is
        // "Team A"; with no match, an enterprise user gets "企业版".
        return accounts.orEmpty().find { it.id == user.id }?.label
            ?: if (user.isEnterpriseAccount) "企业版" else "个人版"
    }

    /** 当前身份详情（"我的"卡片副标题）：租户名 · 角色；个人版仅显示"个人版"。 */
    fun currentIdentityDetail(user: SessionUser?, accounts: List<Account>?): String {
        if (user == null) return "个人版"
        if (!user.isEnterpriseAccount) return "个人版"
        val tenantName = accounts.orEmpty().find { it.id == user.id }?.tenantName
        // Example: tenant "Lab" and roleText "管理员" give "Lab · 管理员"; a null or empty tenant name
        // gives only the roleText.
        return if (!tenantName.isNullOrEmpty()) "$tenantName · ${user.roleText}" else user.roleText
    }

    /** 多身份切换（同一手机号下的多账号）；已是当前身份则不动。 */
    suspend fun switchAccount(accountId: String) {
        if (accountId == _user.value?.id) return
        // A null response returns early and leaves the local state unchanged.
        val r = api.switchAccount(SwitchAccountBody(accountId = accountId)) ?: return
        _user.value = r.user
        r.accounts?.let { _accounts.value = it }
        prefs.lastAccountId = r.user.id
    }

    /** 一键进入个人版。 */
    suspend fun switchToPersonalLazy() {
        // Targets "personal" by name rather than by id, and skips the same-identity check used in
        // switchAccount.
        val r = api.switchAccount(SwitchAccountBody(target = "personal")) ?: return
        _user.value = r.user
        r.accounts?.let { _accounts.value = it }
        prefs.lastAccountId = r.user.id
    }

    suspend fun logout() {
        // A failed server logout is ignored, so the local logout below still runs.
        try { api.requestVoid(Endpoints.logout()) } catch (_: Throwable) {}
        tokenStore.delete()
        _user.value = null
        _phase.value = Phase.LOGGED_OUT
    }

    /** 会话失效 → 清除 token 并回登录屏（仅在已登录时）。 */
    fun handleUnauthorized() {
        // Calls made while BOOTING or already LOGGED_OUT do nothing.
        if (_phase.value != Phase.LOGGED_IN) return
        tokenStore.delete()
        _user.value = null
        _phase.value = Phase.LOGGED_OUT
    }
}
