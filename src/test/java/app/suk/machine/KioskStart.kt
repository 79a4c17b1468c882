/*
 * Drives a full start of the app under Robolectric and prints what each screen shows. start sends
 * the boot broadcast. follow then builds each activity the previous one started until none is
 * left, skipping those that finish in onCreate, and show prints each view. With the kiosk.url
 * property set, it fills the first field of the last screen, presses its first button and follows
 * on.
 */
package app.suk.machine

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start on its host here, Robolectric (not part of the test run): plays the device's
 * part only. It boots, starts each activity that the app asks for and prints each screen; with
 * -Dkiosk.url=URL it types that URL into the setup screen, presses save and follows on.
 */
@RunWith(RobolectricTestRunner::class)
class KioskStart {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun start() {
        reportOnline(app)

        println("== device boots")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Delivers the queued boot broadcast to the receiver, which queues the activity start read
        // next.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = follow(shadowOf(app).nextStartedActivity)
        // Without the property, the run stops after printing the screens.
        val url = System.getProperty("kiosk.url").orEmpty()
        if (screen != null && url.isNotBlank()) {
            val views = allViews(screen.window.decorView)
            println("== types $url and presses save")
            views.filterIsInstance<EditText>().first().setText(url)
            views.filterIsInstance<Button>().first().performClick()
            // This is the same 600 ms the tests wait for a save.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            show(screen)
            follow(shadowOf(screen).nextStartedActivity)
        }
    }

    /** Starts each activity in turn as the device would; returns the one left on the screen. */
    private fun follow(first: Intent?): Activity? {
        var intent = first
        var shown: Activity? = null
        while (intent != null) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            // Only create runs at first, so an activity that finishes there gets no further
            // lifecycle calls.
            val controller = Robolectric.buildActivity(cls, intent).create()
            val activity = controller.get()
            if (activity.isFinishing) println("== ${cls.simpleName} starts and finishes")
            else { controller.start().resume().visible(); shown = activity; show(activity) }
            intent = shadowOf(activity).nextStartedActivity
        }
        return shown
    }

    private fun show(activity: Activity) {
        println("== on screen: ${activity.javaClass.simpleName}")
        // EditText and Button extend TextView, so their branches must come before the TextView
        // one.
        for (view in allViews(activity.window.decorView)) when {
            view is WebView -> println("[web] ${shadowOf(view).lastLoadedUrl}")
            view is EditText -> println("[field] ${view.text} (hint: ${view.hint})")
            view is Button -> println("[button] ${view.text}")
            // Only visible TextViews that have text are printed.
            view is TextView && view.isShown && view.text.isNotEmpty() -> println(view.text)
        }
    }
}
