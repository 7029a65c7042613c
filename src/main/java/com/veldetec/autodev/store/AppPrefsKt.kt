/*
 * Reads the notification switch straight from the shared prefs file without building AppPrefs,
 * duplicating its file name and key.
 */
@file:JvmName("AppPrefsKt")

package com.veldetec.autodev.store

import android.content.Context

private const val PREFS_FILE = "wudao_prefs"

private const val NOTIFICATIONS_KEY = "notifications_enabled"

/** 不经 AppPrefs 实例直接读取通知总开关（默认开启）。 */
fun notificationsEnabled(context: Context): Boolean =
    context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        .getBoolean(NOTIFICATIONS_KEY, true)
