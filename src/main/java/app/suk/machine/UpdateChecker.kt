/*
 * Checks a server for a newer build and installs it. checkInBackground fetches version.json on its
 * own thread and hands back an UpdateInfo, or null on any failure, on the main thread.
 * downloadAndInstall takes such an UpdateInfo, downloads the APK on another thread and commits it
 * to a PackageInstaller session. Both use fetch. shouldCheck reports false while the debug-mode
 * preference is set.
 */
package app.suk.machine

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Self-update: reads version.json under the kiosk URL ({"versionCode": N, "url": "…apk"}) and,
 * when N is above the installed versionCode, installs that APK through a PackageInstaller session.
 */
object UpdateChecker {
    private const val TAG = "KioskUpdate"

    class UpdateInfo(val apkUrl: String, val hasUpdate: Boolean)

    fun shouldCheck(ctx: Context): Boolean = !Prefs.get(ctx).getBoolean(Prefs.KEY_DEBUG_MODE, false)

    /** Off the main thread; the callback runs on the main thread, with null when nothing could be read. */
    fun checkInBackground(ctx: Context, callback: (UpdateInfo?) -> Unit) {
        val app = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        Thread {
            val info = try {
                val versionUrl = URL(Prefs.getKioskUrl(app).trimEnd('/') + "/version.json")
                val json = JSONObject(String(fetch(versionUrl), Charsets.UTF_8))
                val latest = json.getLong("versionCode")
                val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
                UpdateInfo(URL(versionUrl, json.getString("url")).toString(), latest > installed)
            } catch (e: Exception) {
                Log.w(TAG, "Update check failed: ${e.message}")
                null
            }
            // This is posted on failure too, with null, so the callback runs either way.
            main.post { callback(info) }
        }.start()
    }

    /** Off the main thread: downloads the APK to the cache folder and commits it to an install session. */
    fun downloadAndInstall(ctx: Context, info: UpdateInfo) {
        val app = ctx.applicationContext
        Thread {
            try {
                // Each download overwrites the same cache file.
                val apk = File(app.cacheDir, "update.apk")
                apk.writeBytes(fetch(URL(info.apkUrl)))
                val installer = app.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                val sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    session.openWrite("update.apk", 0, apk.length()).use { out ->
                        apk.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                    val status = PendingIntent.getBroadcast(app, sessionId,
                        Intent("${app.packageName}.UPDATE_INSTALLED").setPackage(app.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                    // The commit comes after the write stream is closed. The result arrives as a
                    // broadcast to this package, with the session id as the request code.
                    session.commit(status.intentSender)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Update install failed: ${e.message}")
            }
        }.start()
    }

    private fun fetch(url: URL): ByteArray {
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            // Any status but 200 throws, and both callers catch it and log it.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw java.io.IOException("HTTP ${conn.responseCode} for $url")
            }
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
