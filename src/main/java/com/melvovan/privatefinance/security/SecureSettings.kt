package com.melvovan.privatefinance.security

import android.content.Context

/**
 * The app's key-value settings and secrets, in the app-private preferences file "secure_settings"
 * that no other app can read. Values are strings; put and remove are written before they return.
 */
class SecureSettings(context: Context) {
    private val preferences = context.getSharedPreferences("secure_settings", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).commit()
    }

    /** True only for a stored "true". */
    fun getBoolean(key: String): Boolean = get(key).toBoolean()
}
