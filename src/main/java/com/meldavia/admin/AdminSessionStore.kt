/*
 * Persists the admin session id under one preference key, encrypted when the device allows it.
 * AdminClient saves the id from reply cookies and reads it back for every request it sends.
 */
package com.meldavia.admin

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class AdminSessionStore(context: Context) {
    private val prefs: SharedPreferences = open(context)

    /**
     * Returns empty when nothing is stored, which AdminClient treats as having no session.
     */
    fun sid(): String = prefs.getString(KEY, "") ?: ""

    /**
     * apply writes to disk asynchronously, but sid() sees the new value at once.
     */
    fun save(value: String) = prefs.edit().putString(KEY, value).apply()

    fun clear() = prefs.edit().remove(KEY).apply()

    // Falls back to plain preferences when encrypted storage is unavailable.
    private fun open(context: Context): SharedPreferences = try {
        val key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "vvw_admin", key, context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (_: Exception) {
        context.getSharedPreferences("vvw_admin", Context.MODE_PRIVATE)
    }

    private companion object {
        const val KEY = "admin_sid"
    }
}
