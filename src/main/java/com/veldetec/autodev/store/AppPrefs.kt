/*
 * Wraps one private SharedPreferences file in typed properties and per-id getter/setter pairs.
 * Each getter supplies its own default, and each setter writes asynchronously through apply().
 * Per-project and per-machine values append the id to a fixed key prefix, so every id gets a
 * separate entry. Nullable setters remove the key on null, so the matching getter returns null
 * again. The file name and the notifications key are also read by notificationsEnabled(context)
 * without an instance, so both must stay identical there.
 */
package com.veldetec.autodev.store

import android.content.Context
import android.content.SharedPreferences

/**
 * 轻量 SharedPreferences 包装（"wudao_prefs"）。集中键名常量 + typed accessor（带默认值、
 * 可空语义内聚）。
 */
class AppPrefs(context: Context) {
    /**
     * The file name must match PREFS_FILE in AppPrefsKt, or the standalone notification reader
     * would look at a different file.
     */
    private val prefs = context.getSharedPreferences("wudao_prefs", Context.MODE_PRIVATE)

    // 上次登录手机号
    var lastPhone: String
        get() = prefs.getString(KEY_LAST_PHONE, "") ?: ""
        set(v) = prefs.edit().putString(KEY_LAST_PHONE, v).apply()

    // 上次进入该项目时打开的 sessionId；键按 projectId 分桶，传 null 时删除。
    fun workspaceLastSession(projectId: String): String? =
        prefs.getString("workspace_last_session_$projectId", null)
    /**
     * Returns Unit. Passing null removes the key instead of storing an empty string, so
     * workspaceLastSession then yields null.
     */
    fun setWorkspaceLastSession(projectId: String, sessionId: String?) =
        prefs.edit().apply {
            // For example, projectId "p1" gives the key "workspace_last_session_p1".
            if (sessionId != null) putString("workspace_last_session_$projectId", sessionId)
            else remove("workspace_last_session_$projectId")
        }.apply()

    // 新建项目时上次选用的工作目录（按 machineId 记一份）
    fun newProjectLastWorkdir(machineId: String): String? =
        prefs.getString("newProject_last_workdir_$machineId", null)
    /**
     * Only one directory is kept per machineId, and a later call overwrites the earlier value.
     */
    fun setNewProjectLastWorkdir(machineId: String, dir: String) =
        prefs.edit().putString("newProject_last_workdir_$machineId", dir).apply()

    // 输入框模式：true=voice（默认），false=keyboard。
    // 通过 all 读取，存的值不是 Boolean 时回落默认值。
    var inputVoiceMode: Boolean
        get() = (prefs.all["composer_voice_mode"] as? Boolean) ?: true
        set(v) = prefs.edit().putBoolean("composer_voice_mode", v).apply()

    // 外观设置（默认 "system"）
    var appearance: String
        get() = prefs.getString(KEY_APPEARANCE, "system") ?: "system"
        set(v) = prefs.edit().putString(KEY_APPEARANCE, v).apply()

    // AI 数据使用授权，默认 false。key 带版本号。
    var aiDataConsent: Boolean
        get() = prefs.getBoolean(KEY_AI_CONSENT, false)
        set(v) = prefs.edit().putBoolean(KEY_AI_CONSENT, v).apply()

    // 上次登录的账户 id；置 null 时删除。
    var lastAccountId: String?
        get() = prefs.getString(KEY_LAST_ACCOUNT, null)
        set(v) = prefs.edit().apply { if (v != null) putString(KEY_LAST_ACCOUNT, v) else remove(KEY_LAST_ACCOUNT) }.apply()

    // 通知权限是否已请求过
    var noticesPermAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTICES_ASKED, false)
        set(v) = prefs.edit().putBoolean(KEY_NOTICES_ASKED, v).apply()

    // 通知总开关（默认开启）
    var notificationsEnabled: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATIONS, true)
        set(v) = prefs.edit().putBoolean(KEY_NOTIFICATIONS, v).apply()

    /**
     * Renaming any of these keys leaves older stored values unread, so getters fall back to their
     * defaults.
     */
    private companion object {
        const val KEY_LAST_PHONE = "last_phone"
        const val KEY_APPEARANCE = "app_appearance"
        const val KEY_AI_CONSENT = "ai_data_consent_v2"
        const val KEY_LAST_ACCOUNT = "last_account_id"
        const val KEY_NOTICES_ASKED = "notices_perm_asked"
        // Must equal NOTIFICATIONS_KEY in AppPrefsKt.
        const val KEY_NOTIFICATIONS = "notifications_enabled"
    }
}
