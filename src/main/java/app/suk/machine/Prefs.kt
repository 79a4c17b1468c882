/*
 * Keeps the kiosk settings in one private SharedPreferences file and gives typed read, write and
 * validation access to them.
 */
package app.suk.machine

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "suk_machine_prefs"
    const val KEY_KIOSK_URL = "kiosk_url"
    const val KEY_CONFIGURED = "kiosk_configured"
    const val KEY_DEBUG_MODE = "debug_mode"
    // Last launch timestamp (System.currentTimeMillis), MainActivity writes it in onCreate
    const val KEY_LAST_LAUNCH_AT = "last_launch_at"
    fun get(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun getKioskUrl(ctx: Context): String {
        val s = get(ctx).getString(KEY_KIOSK_URL, null)
        // A missing or blank stored value yields the built-in default, so callers never get an
        // empty string.
        return if (s.isNullOrBlank()) "https://kiosk-shop.example/machine" else s
    }

    fun isConfigured(ctx: Context): Boolean = get(ctx).getBoolean(KEY_CONFIGURED, false)

    /**
     * Trims the URL and marks the kiosk configured in a single edit; apply writes asynchronously.
     */
    fun setKioskUrl(ctx: Context, url: String) {
        get(ctx).edit()
            .putString(KEY_KIOSK_URL, url.trim())
            .putBoolean(KEY_CONFIGURED, true)
            .apply()
    }

    fun isValidUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val u = url.trim()
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false
        if (u.length < 8 || u.length > 2000) return false
        return true
    }
}
