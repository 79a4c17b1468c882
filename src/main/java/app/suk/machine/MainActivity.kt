/*
 * Runs a full-screen, landscape kiosk that shows one configured web address in a WebView and keeps
 * the user inside it. onCreate sends the user to ConfigActivity when Prefs holds no usable URL.
 * Otherwise it stacks the WebView, a thin progress bar, an offline card and a corner hotspot in
 * one FrameLayout, takes a wake lock, loads the URL and tries Lock Task mode. currentUrl is the
 * shared state: host checks, permission checks, the offline card's retry and onResume all read it.
 * lastLoadFailed carries a main-frame error from onReceivedError to onPageFinished so the offline
 * card stays up.
 */
package app.suk.machine

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Kiosk-mode WebView main activity.
 *
 * - loads the operator configured URL
 * - blocks navigation to hosts other than the configured one
 * - rejects pages with SSL errors
 * - offline state → bilingual error card + tap to retry, not the default WebView error page
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "KioskMain"
        private const val TAG_JS = "KioskWeb"
    }

    private lateinit var webView: WebView
    private lateinit var loadingBar: ProgressBar
    private lateinit var offlineView: View
    private lateinit var offlineMsg: TextView
    private lateinit var rootContainer: FrameLayout

    /**
     * Empty until onCreate reads it from Prefs, and the offline card's tap handler skips reloading
     * while it is empty. The navigation and permission checks parse it on every call, so changing
     * it immediately changes which host is allowed.
     */
    private var currentUrl: String = ""
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set by a main-frame error and cleared at every page start. onPageFinished reads it because a
     * failed page still finishes, and without the flag the offline card would be hidden again at
     * once.
     */
    private var lastLoadFailed = false

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kiosk full-screen immersive mode
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Together these flags let the kiosk appear over the lock screen, wake the display when
        // launched and keep it on while this window is visible.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        )
        window.statusBarColor = Color.parseColor("#0a0806")
        window.navigationBarColor = Color.parseColor("#0a0806")
        // Content is laid out behind the system bar area, so hiding the bars leaves no empty
        // strip.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Hide status bar + navigation bar
        // Exit shortcut: 5s long press top-right corner -> show ConfigActivity
        val insetsController = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // With transient behavior an edge swipe shows the bars only briefly, and
        // onWindowFocusChanged hides them again when focus returns.
        insetsController.systemBarsBehavior =
            androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // First-time run forces to ConfigActivity to configure the URL;
        // also go back there if prefs are marked configured but the URL is invalid
        val invalidUrl = !Prefs.isConfigured(this) || !Prefs.isValidUrl(Prefs.getKioskUrl(this))
        // Returning here skips all view setup, so the lateinit views stay unset in this instance.
        // The try/catch blocks in onDestroy absorb any access to them.
        if (invalidUrl) {
            val i = Intent(this, ConfigActivity::class.java)
            i.putExtra(ConfigActivity.EXTRA_FIRST_RUN, true)
            startActivity(i)
            finish()
            return
        }
        // Heartbeat: record the launch time
        Prefs.get(this).edit().putLong(Prefs.KEY_LAST_LAUNCH_AT, System.currentTimeMillis()).apply()

        rootContainer = FrameLayout(this)
        // Dark container background, child views fill the screen
        rootContainer.setBackgroundColor(Color.parseColor("#0a0806"))
        rootContainer.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // The addView order sets the z-order: the WebView is at the bottom, then the progress bar,
        // then the offline card. The corner hotspot, added last in attachCornerGesture, sits above
        // everything and still gets touches while the card is shown.
        webView = buildWebView()
        rootContainer.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        loadingBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
            indeterminateDrawable?.setTint(Color.parseColor("#c9a961"))
            progressDrawable?.setTint(Color.parseColor("#c9a961"))
        }
        // The height of 8 is in raw pixels, not dp, and FrameLayout's default gravity keeps the
        // bar at the top edge.
        rootContainer.addView(loadingBar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            8
        ))

        offlineView = buildOfflineView()
        rootContainer.addView(offlineView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        setContentView(rootContainer)

        // Top-right corner 160dp hidden press-and-hold area
        // Touch events on this invisible view, long-press 5s -> openConfig
        attachCornerGesture()

        // WakeLock — keep the screen on
        acquireWakeLock()

        // Load the configured URL
        currentUrl = Prefs.getKioskUrl(this)
        // With no network, loadUrl shows the offline card and keeps retrying instead of calling
        // into the WebView.
        loadUrl(currentUrl)

        // Silently try Lock Task mode; failure is swallowed
        tryStartLockTask()

        // Check for a new version 30s after start (don't interfere with the initial load);
        // check + download run in background
        webView.postDelayed({
            // Runs on the UI thread 30 000 ms after onCreate. The callback only installs when info
            // is non-null and hasUpdate is true, so a failed or empty check does nothing.
            if (UpdateChecker.shouldCheck(this)) {
                UpdateChecker.checkInBackground(this) { info ->
                    if (info != null && info.hasUpdate) {
                        UpdateChecker.downloadAndInstall(this, info)
                    }
                }
            }
        }, 30_000L)
    }

    /**
     * Try enable Lock Task mode (kiosk mode gesture blocking).
     *
     * Exceptions are silently swallowed, so a Lock Task failure does not crash the kiosk main flow.
     */
    private fun tryStartLockTask() {
        // Returns quietly if the service is unavailable. startLockTask is only attempted when no
        // lock task mode is active, so an already pinned task is left alone.
        val am = getSystemService(ACTIVITY_SERVICE) as? ActivityManager ?: return
        if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
            try {
                startLockTask()
            } catch (e: SecurityException) {
                // Lock Task not permitted; ignore
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun buildWebView(): WebView {
        val wv = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0a0806"))
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // The listener returns true, so the long click counts as handled and the WebView's own
            // long-press handling does not run.
            isLongClickable = false
            setOnLongClickListener { true } // block long-press
        }
        val s = wv.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.mediaPlaybackRequiresUserGesture = false  // allow media auto-play
        s.allowContentAccess = true
        s.allowFileAccess = true
        s.javaScriptCanOpenWindowsAutomatically = true
        s.setSupportMultipleWindows(false)
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.textZoom = 100
        // UA tag
        s.userAgentString = s.userAgentString + " Kiosk-Machine/1.0.2"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.safeBrowsingEnabled = true
        }
        // HTTP subresources are never loaded into an HTTPS page.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        wv.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation. A request is allowed when either host is null
            // or the two hosts are equal as plain strings. A subdomain of the configured host
            // therefore counts as a different host and is blocked.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val target = request.url.toString()
                // Block navigation to hosts other than the configured one
                val ourHost = android.net.Uri.parse(currentUrl).host
                val reqHost = request.url.host
                if (reqHost != null && ourHost != null && reqHost != ourHost) {
                    Log.w(TAG, "Block external navigation: $target")
                    return true
                }
                return false
            }

            // Each new page start hides the offline card and clears the failure flag. An error for
            // the same load sets the flag again afterwards.
            override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                loadingBar.visibility = View.VISIBLE
                offlineView.visibility = View.GONE
                lastLoadFailed = false
            }

            override fun onPageFinished(view: WebView, url: String) {
                loadingBar.visibility = View.GONE
                if (!lastLoadFailed) {
                    offlineView.visibility = View.GONE
                }
            }

            // Errors for images, scripts and other subresources are ignored. Only a failing main
            // document switches to the offline card, which then shows the WebView's error
            // description.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    lastLoadFailed = true
                    showOffline("加载失败: ${error.description}")
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Reject any ssl error by default, no mitm allowed
                handler.cancel()
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                // Console messages are consumed without being logged
                return true
            }

            // Runs on the UI thread. A grant needs a non-null origin whose host and scheme both
            // match currentUrl, ignoring case; the port is not compared. A matching origin
            // receives every resource it asked for at once, and any other origin is denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                // Grant all requested resources to pages from the configured origin
                runOnUiThread {
                    val ours = android.net.Uri.parse(currentUrl)
                    val origin = request.origin
                    if (origin != null && origin.host != null &&
                        origin.host.equals(ours.host, ignoreCase = true) &&
                        origin.scheme.equals(ours.scheme, ignoreCase = true)
                    ) {
                        request.grant(request.resources)
                    } else {
                        Log.w(TAG, "Deny permission request from: $origin")
                        request.deny()
                    }
                }
            }

            // progress runs from 0 to 100, which matches the bar's max of 100.
            override fun onProgressChanged(view: WebView, progress: Int) {
                loadingBar.progress = progress
            }
        }

        return wv
    }

    /**
     * Only checks that the active network advertises internet capability, not that it is
     * validated. A missing service, network or capability set counts as offline.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return false
        val n = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(n) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * While offline it shows the card and calls itself again every 5 000 ms with the same url
     * until a network appears. Each caller, such as onCreate, the card's tap or onResume, starts
     * its own chain of retries.
     */
    private fun loadUrl(url: String) {
        if (!isOnline()) {
            showOffline("无网络连接 · No network")
            webView.postDelayed({ loadUrl(url) }, 5_000L)
            return
        }
        webView.loadUrl(url)
    }

    /**
     * Started on top of this activity without finishing it; onResume picks up any URL saved there.
     */
    private fun openConfig() {
        val i = Intent(this, ConfigActivity::class.java)
        startActivity(i)
    }

    /**
     * Wrapped in runOnUiThread so view changes always happen on the main thread. It also hides the
     * progress bar, because no page is loading once the card is shown.
     */
    private fun showOffline(msg: String) {
        runOnUiThread {
            offlineView.visibility = View.VISIBLE
            offlineMsg.text = msg
            loadingBar.visibility = View.GONE
        }
    }

    /**
     * The lock is not reference-counted, so the single release in onDestroy frees it however often
     * it was acquired. The timeout is 24 × 60 × 60 × 1000 = 86 400 000 ms, one day, after which
     * the lock lapses on its own while FLAG_KEEP_SCREEN_ON still applies.
     */
    private fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE
        wakeLock = pm.newWakeLock(flags, "$packageName:KioskWakeLock").apply {
            setReferenceCounted(false)
            try { acquire(24L * 60L * 60L * 1000L) } catch (e: Throwable) {
                Log.w(TAG, "WakeLock failed: ${e.message}")
            }
        }
    }

    /**
     * Zero means no press is in progress. ACTION_UP, ACTION_CANCEL and a successful trigger all
     * reset it.
     */
    private var cornerPressStart: Long = 0L
    private val cornerLongPressMs = 5_000L

    @SuppressLint("ClickableViewAccessibility")
    private fun attachCornerGesture() {
        // Converts 160 dp to pixels, so at density 2.0 each side is 320 px.
        val cornerPx = (160 * resources.displayMetrics.density).toInt()
        val hotspot = View(this).apply {
            setOnTouchListener { view, ev ->
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        cornerPressStart = System.currentTimeMillis()
                        // The delayed check needs cornerPressStart to still be non-zero and at
                        // least 5 000 ms old. Releasing early resets it to 0, so a short press
                        // never fires. A new press restarts the clock, so an older pending check
                        // finds the start too recent and does nothing.
                        view.postDelayed({
                            // Open config only if the press is still held long enough
                            if (cornerPressStart > 0L &&
                                System.currentTimeMillis() - cornerPressStart >= cornerLongPressMs
                            ) {
                                cornerPressStart = 0L
                                openConfig()
                            }
                        }, cornerLongPressMs)
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> cornerPressStart = 0L
                }
                // Consuming every event keeps touches in the corner from reaching the WebView or
                // offline card beneath.
                true
            }
        }
        val lp = FrameLayout.LayoutParams(cornerPx, cornerPx).apply {
            gravity = Gravity.TOP or Gravity.END
        }
        rootContainer.addView(hotspot, lp)
    }

    private fun buildOfflineView(): View {
        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#0a0806"))
            visibility = View.GONE
            // Tapping anywhere on the card retries currentUrl through loadUrl, which checks
            // connectivity first.
            setOnClickListener { if (currentUrl.isNotEmpty()) loadUrl(currentUrl) }
        }

        val wordmark = TextView(this).apply {
            text = "KIOSK"
            setTextColor(Color.parseColor("#e5c888"))
            textSize = 56f
            gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-light", Typeface.BOLD)
        }
        layout.addView(wordmark)

        val titleCN = TextView(this).apply {
            text = "网络连接异常"
            setTextColor(Color.parseColor("#c9a961"))
            textSize = 22f
            gravity = Gravity.CENTER
            // Padding values in this card are raw pixels, not dp.
            setPadding(0, 24, 0, 8)
        }
        layout.addView(titleCN)

        val msg = TextView(this).apply {
            setTextColor(Color.parseColor("#c9a961"))
            alpha = 0.6f
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(48, 0, 48, 24)
        }
        // Kept in offlineMsg so showOffline can replace just this line while the headings stay
        // fixed.
        offlineMsg = msg
        layout.addView(msg)

        val tap = TextView(this).apply {
            text = "点击屏幕重试 / Tap to Retry"
            setTextColor(Color.parseColor("#c9a961"))
            alpha = 0.5f
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, 16, 0, 0)
        }
        layout.addView(tap)

        return layout
    }

    /**
     * Back walks the WebView history and is always consumed, so it never closes the activity.
     * Volume keys fall through to the system. Home, app switch and menu are reported as handled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (webView.canGoBack()) webView.goBack()
                // else: block system back (no browser history), do nothing
                true
            }
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Volume keys are reported as not handled
                false
            }
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent.KEYCODE_MENU -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Hides the bars again every time the window regains focus, for example after a transient
     * swipe.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            androidx.core.view.WindowInsetsControllerCompat(window, window.decorView).also {
                it.hide(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    /**
     * Only reloads when the stored URL differs from currentUrl and passes isValidUrl, so returning
     * from ConfigActivity with no change keeps the current page. On the first resume after
     * onCreate the two values already match.
     */
    override fun onResume() {
        super.onResume()
        // On resume reload the latest URL from config (operator may just change URL in ConfigActivity)
        val newUrl = Prefs.getKioskUrl(this)
        if (newUrl != currentUrl && Prefs.isValidUrl(newUrl)) {
            currentUrl = newUrl
            loadUrl(newUrl)
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
    }

    /**
     * Each cleanup step has its own try, so a failure while tearing down the WebView cannot skip
     * releasing the wake lock.
     */
    override fun onDestroy() {
        try { webView.stopLoading(); webView.destroy() } catch (_: Throwable) {}
        try { wakeLock?.release() } catch (_: Throwable) {}
        super.onDestroy()
    }
}
