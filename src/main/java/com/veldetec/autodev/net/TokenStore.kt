/*
 * Keeps string secrets such as the auth token in encrypted shared preferences. If that store can't
 * be built or a write fails, the value goes to an in-memory map, which is lost with the process.
 * One lock serializes every access. Reads check memory first, so a fallback value hides any
 * persisted one until it is deleted.
 */
package com.veldetec.autodev.net

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(context: Context) {
    private val lock = Any()
    private val memoryFallback = linkedMapOf<String, String>()

    /**
     * Null if creating the key or the prefs throws; get, set and delete then work on memory alone.
     */
    private val prefs: SharedPreferences? = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "wudao_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrNull()

    fun get(key: String = KEY_TOKEN): String? = synchronized(lock) {
        memoryFallback[key] ?: runCatching { prefs?.getString(key, null) }.getOrNull()
    }

    fun set(value: String, key: String = KEY_TOKEN) {
        synchronized(lock) {
            // ok is false when prefs is null, commit returns false, or the call throws.
            val ok = runCatching { prefs?.edit()?.putString(key, value)?.commit() }.getOrNull() == true
            if (!ok) memoryFallback[key] = value
        }
    }

    fun delete(key: String = KEY_TOKEN): Result<Boolean?> = synchronized(lock) {
        memoryFallback.remove(key)
        // Holds commit's result, null when prefs is absent, or the caught exception.
        runCatching { prefs?.edit()?.remove(key)?.commit() }
    }

    companion object {
        const val KEY_TOKEN = "token"
        const val KEY_SAVED_PASSWORD = "saved_password"
    }
}
