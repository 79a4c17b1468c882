/*
 * Runs the real update flow against a local HttpServer that serves version.json and a fake APK and
 * counts requests per path. Each test launches MainActivity, moves the clock 30 s, then polls the
 * main looper while the checker's threads talk to the server. An install session callback records
 * the outcome. The cases are a newer version installed, the same version skipped, a missing or
 * unreachable server tolerated, and debug mode checking nothing.
 */
package app.suk.machine

import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** The self-update that MainActivity starts 30 s after it starts, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = ByteArray(10_000) { (it * 31).toByte() }
    private val hits = ConcurrentHashMap<String, Int>()
    /**
     * Volatile because the server thread reads it; null makes version.json a 404.
     */
    @Volatile private var versionJson: String? = null
    private lateinit var server: HttpServer
    private var installed: Boolean? = null

    @Before fun startServer() {
        // Port 0 picks a free port, which is read back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            hits.merge(exchange.requestURI.path, 1, Int::plus)
            val body = when (exchange.requestURI.path) {
                "/kiosk/version.json" -> versionJson?.toByteArray()
                "/kiosk/update.apk" -> apk
                else -> null
            }
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.write(body) }
            exchange.close()
        }
        server.start()
        // Points the app at /kiosk, so it asks for /kiosk/version.json.
        Prefs.setKioskUrl(app, "http://127.0.0.1:${server.address.port}/kiosk")
        // Callbacks run on the main looper, which settle keeps idling.
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { installed = success }
        }, Handler(Looper.getMainLooper()))
    }

    @After fun stopServer() = server.stop(0)

    /** Starts MainActivity as the device does and moves the clock on 30 s. */
    private fun startAndWait30s() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    }

    /** Runs the main looper while the background threads work, until done or about 2 s have passed. */
    private fun settle(done: () -> Boolean = { false }) {
        // There are 40 rounds of 50 ms: the background threads need real time, and the callback
        // needs the looper.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test fun newerVersionIsDownloadedAndCommittedToAnInstallSession() {
        // The test expects 4 to be newer than the installed versionCode.
        versionJson = """{"versionCode": 4, "url": "http://127.0.0.1:${server.address.port}/kiosk/update.apk"}"""
        startAndWait30s()
        settle { installed != null }
        assertEquals(true, installed)
        // The APK was requested once, and the cached file matches it byte for byte.
        assertEquals(1, hits["/kiosk/update.apk"])
        assertArrayEquals(apk, File(app.cacheDir, "update.apk").readBytes())
    }

    @Test fun sameVersionInstallsNothing() {
        // Had this counted as an update, update.apk would resolve to /kiosk/update.apk and show up
        // in hits.
        versionJson = """{"versionCode": 3, "url": "update.apk"}"""
        startAndWait30s()
        settle { hits.containsKey("/kiosk/version.json") }
        // An extra settle gives the callback time to act on the answer.
        settle()
        assertNull(hits["/kiosk/update.apk"])
        assertNull(installed)
    }

    @Test fun unreachableOrMissingVersionInstallsNothingAndTheAppRuns() {
        // versionJson is null, so the first check gets a 404.
        val missing = startAndWait30s()
        settle { hits.containsKey("/kiosk/version.json") }
        server.stop(0)
        val gone = startAndWait30s()
        settle()
        // Only version.json was ever requested, because the second run found no server.
        assertEquals(1, hits.size)
        assertNull(installed)
        assertFalse(missing.get().isFinishing || gone.get().isFinishing)
    }

    @Test fun debugModeChecksNothing() {
        // apply() updates the in-memory prefs at once, before launch.
        Prefs.get(app).edit().putBoolean(Prefs.KEY_DEBUG_MODE, true).apply()
        versionJson = """{"versionCode": 4, "url": "update.apk"}"""
        startAndWait30s()
        settle()
        assertTrue(hits.isEmpty())
    }
}
