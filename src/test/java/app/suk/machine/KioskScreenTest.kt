/*
 * Robolectric tests of MainActivity as the kiosk runs it. They cover page loading, the WebView and
 * chrome client rules, the offline card with its timed retry, the hidden corner hold into
 * maintenance, the PIN-checked save and key handling. Every test starts with the kiosk URL stored,
 * and most report the device online first; the offline test does not. Helpers find the WebView and
 * offline card in the view tree, fake WebResourceRequest objects and move the main looper's clock.
 */
package app.suk.machine

import android.app.ActivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

/** The kiosk page, same-host guard, offline card, maintenance and keys. */
@RunWith(RobolectricTestRunner::class)
class KioskScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "http://127.0.0.1:8080/kiosk"

    /**
     * The URL is stored before each test, so MainActivity goes to the kiosk page rather than
     * first-run setup.
     */
    @Before fun configure() = Prefs.setKioskUrl(app, url)

    private fun online() = reportOnline(app)

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due. This is how
     * the 5 s retries and holds are reached.
     */
    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.webView() = allViews(window.decorView).filterIsInstance<WebView>().single()
    /**
     * The card is found through its title text and is the title's parent view.
     */
    private fun MainActivity.offlineCard(): View =
        allViews(window.decorView).filterIsInstance<TextView>().single { it.text == "网络连接异常" }.parent as View
    /**
     * Gives the text of every TextView in the card, title included.
     */
    private fun MainActivity.cardText() =
        allViews(offlineCard()).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * A minimal request; only the URL and isForMainFrame vary between calls.
     */
    private fun request(target: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(target)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun kioskPageLoadsConfiguredUrlAndHoldsTheDevice() {
        online()
        val before = System.currentTimeMillis()
        val activity = launch().get()
        val webView = activity.webView()
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The launch time is saved to prefs no earlier than the test began.
        assertTrue(Prefs.get(app).getLong(Prefs.KEY_LAST_LAUNCH_AT, 0) >= before)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The user agent gets a Kiosk-Machine suffix appended to the default.
        assertTrue(webView.settings.userAgentString.endsWith(" Kiosk-Machine/1.0.2"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // The activity enters lock task mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED,
            app.getSystemService(ActivityManager::class.java)!!.lockTaskModeState)
        assertEquals(View.GONE, activity.offlineCard().visibility)
    }

    @Test fun guardKeepsToTheConfiguredHostAndOrigin() {
        online()
        val webView = launch().get().webView()
        val client = shadowOf(webView).webViewClient
        // false lets the WebView load a same-host page itself. true means the client keeps the
        // foreign URL from loading.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://127.0.0.1:8080/menu")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.test/")))

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            // Proceeding on a bad certificate fails the test, so cancel is the only accepted
            // answer.
            override fun proceed() = throw AssertionError("must not proceed")
        }
        // The SSL error is cancelled even for the configured URL itself.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, url))
        assertTrue(cancelled)

        fun permission(origin: String) = object : PermissionRequest() {
            var answer = ""
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) { answer = "granted" }
            override fun deny() { answer = "denied" }
        }
        val chrome = shadowOf(webView).webChromeClient
        val ours = permission("http://127.0.0.1:8080/")
        val theirs = permission("http://elsewhere.test/")
        // Same host and port under https is still denied, so the whole origin, scheme included,
        // must match.
        val otherScheme = permission("https://127.0.0.1:8080/")
        listOf(ours, theirs, otherScheme).forEach { chrome.onPermissionRequest(it) }
        assertEquals(listOf("granted", "denied", "denied"), listOf(ours, theirs, otherScheme).map { it.answer })
    }

    @Test fun offlineCardShowsAndRetriesEveryFiveSeconds() {
        val activity = launch().get()
        val webView = activity.webView()
        assertEquals(View.VISIBLE, activity.offlineCard().visibility)
        assertTrue("无网络连接 · No network" in activity.cardText())
        // Offline, nothing loads at launch, and the 5 s retry loads nothing either.
        assertNull(shadowOf(webView).lastLoadedUrl)
        idle(Duration.ofSeconds(5))
        assertNull(shadowOf(webView).lastLoadedUrl)
        online()
        // Once online, the next 5 s retry loads the configured URL.
        idle(Duration.ofSeconds(5))
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test fun mainFrameErrorShowsCardAndTapRetries() {
        online()
        val activity = launch().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a sub-resource leaves the card hidden; only a main-frame error shows it.
        client.onReceivedError(webView, request("$url/logo.png", mainFrame = false), error)
        assertEquals(View.GONE, activity.offlineCard().visibility)
        client.onReceivedError(webView, request(url), error)
        assertEquals(View.VISIBLE, activity.offlineCard().visibility)
        assertTrue("加载失败: net::ERR_NAME_NOT_RESOLVED" in activity.cardText())

        // Loading another page first makes the retry visible as a change of lastLoadedUrl.
        webView.loadUrl("about:blank")
        activity.offlineCard().performClick()
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    private fun touchCorner(activity: MainActivity, action: Int) {
        // The corner is the WebView parent's last child, so it is drawn above the page.
        val corner = (activity.webView().parent as FrameLayout).let { it.getChildAt(it.childCount - 1) }
        val at = IntArray(2).also { corner.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        // The touch lands on the corner's center in window coordinates and goes through the decor
        // view like a real touch.
        val event = MotionEvent.obtain(now, now, action, at[0] + corner.width / 2f, at[1] + corner.height / 2f, 0)
        activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
    }

    // Instrumented so that MainActivity's System.currentTimeMillis follows the looper's clock.
    @Config(instrumentedPackages = ["app.suk.machine"])
    @Test fun cornerHoldOpensMaintenanceButAShortTapDoesNot() {
        online()
        val activity = launch().get()
        // Runs what launch queued before the timed holds begin.
        ShadowLooper.idleMainLooper()
        touchCorner(activity, MotionEvent.ACTION_DOWN)
        idle(Duration.ofSeconds(1))
        touchCorner(activity, MotionEvent.ACTION_UP)
        // A 1 s hold that is released opens nothing, even 5 s later.
        idle(Duration.ofSeconds(5))
        assertNull(shadowOf(activity).nextStartedActivity)

        touchCorner(activity, MotionEvent.ACTION_DOWN)
        // Held without release for 5 s, the corner opens ConfigActivity.
        idle(Duration.ofSeconds(5))
        // The short tap queued nothing, so this is the first start in the queue.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ConfigActivity::class.java.name, opened.component?.className)
        val config = Robolectric.buildActivity(ConfigActivity::class.java, opened).setup().get()
        val views = allViews(config.window.decorView)
        // Maintenance shows URL and PIN fields, one more than first run.
        assertEquals(2, views.filterIsInstance<EditText>().size)
        val cancel = views.filterIsInstance<Button>().single { it.text.contains("CANCEL") }
        cancel.performClick()
        assertTrue(config.isFinishing)
    }

    @Test fun maintenanceSavesOnlyWithAPinAndMainActivityLoadsTheNewUrl() {
        online()
        val main = launch()
        val newUrl = "http://127.0.0.1:8080/kiosk2"
        fun saveWith(pin: String, target: String): ConfigActivity {
            val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
            // Destructuring takes the first two fields: URL, then PIN.
            val (urlField, pinField) = allViews(config.window.decorView).filterIsInstance<EditText>()
            // The screen shows no PIN to whoever opens it.
            assertTrue(allViews(config.window.decorView).filterIsInstance<TextView>().none { "462380" in "${it.text} ${it.hint}" })
            urlField.setText(target)
            pinField.setText(pin)
            allViews(config.window.decorView).filterIsInstance<Button>().single { it.text.contains("SAVE") }.performClick()
            // Leaves time for the delayed save to finish before the result is read.
            idle(Duration.ofMillis(600))
            return config
        }
        // A wrong PIN shows the ✗ message, keeps the screen open and leaves the stored URL alone.
        val refused = saveWith("000000", newUrl)
        assertTrue(allViews(refused.window.decorView).filterIsInstance<TextView>().any { it.text == "✗ PIN 错误" })
        assertFalse(refused.isFinishing)
        assertEquals(url, Prefs.getKioskUrl(app))
        // A second, different PIN is also accepted and saves its URL.
        assertTrue(saveWith("918273", "$newUrl/super").isFinishing)
        assertEquals("$newUrl/super", Prefs.getKioskUrl(app))
        assertTrue(saveWith("462380", newUrl).isFinishing)
        assertEquals(newUrl, Prefs.getKioskUrl(app))

        // Pausing and resuming MainActivity loads the URL saved in the meantime.
        main.pause().resume()
        assertEquals(newUrl, shadowOf(main.get().webView()).lastLoadedUrl)
    }

    @Test fun keysStayInsideTheKiosk() {
        online()
        val activity = launch().get()
        val webView = activity.webView()
        fun press(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        // Back with no history is consumed, with no goBack call and no finish.
        assertTrue(press(KeyEvent.KEYCODE_BACK))
        assertEquals(0, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(true)
        // With history, Back goes back one page.
        assertTrue(press(KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // Home, app switch and menu are swallowed, while volume keys pass through to the system.
        assertTrue(listOf(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_MENU).all { press(it) })
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(activity.isFinishing)
    }
}
