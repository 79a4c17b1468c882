/*
 * Robolectric tests of how the app starts: BootReceiver on boot broadcasts, MainActivity
 * forwarding an unconfigured device to ConfigActivity, the first-run URL check and save, and the
 * manifest entry for DeviceOwnerReceiver. Each test reads started activities from Robolectric's
 * queue and inspects screens by walking the view tree with allViews.
 */
package app.suk.machine

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Boot start, first-run setup, device owner. */
@RunWith(RobolectricTestRunner::class)
class BootAndSetupTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun bootCompletedStartsMainActivityAndOtherActionsNothing() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // nextStartedActivity pops the queue, so each check sees only the activity started since
        // the previous check.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // A receiver's context is not an activity, so the start needs NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        BootReceiver().onReceive(app, Intent("android.intent.action.LOCKED_BOOT_COMPLETED"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_POWER_CONNECTED))
        // Null here means the power action started nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        // The manifest registers the receiver for boot.
        val boot = app.packageManager.queryBroadcastReceivers(
            Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName), 0)
        assertEquals(BootReceiver::class.java.name, boot.single().activityInfo.name)
    }

    @Test fun newDeviceLandsOnFirstRunScreenWithoutPinOrCancel() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // With no URL saved yet, MainActivity finishes in onCreate and starts ConfigActivity
        // instead.
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ConfigActivity::class.java.name, next.component?.className)
        // It is built from the forwarded intent, so ConfigActivity sees what MainActivity sent.
        val config = Robolectric.buildActivity(ConfigActivity::class.java, next).setup().get()
        val views = allViews(config.window.decorView)
        // One field and one button: the first-run form has no PIN field and no Cancel, unlike the
        // maintenance form in KioskScreenTest.
        assertEquals(1, views.filterIsInstance<EditText>().size)
        assertEquals(1, views.filterIsInstance<Button>().size)
    }

    @Test fun firstRunRejectsNonHttpUrlAndSavesGoodOneTrimmed() {
        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val views = allViews(config.window.decorView)
        val url = views.filterIsInstance<EditText>().single()
        val save = views.filterIsInstance<Button>().single()
        // A non-http scheme is refused with a ✗ message, and nothing is stored.
        url.setText("ftp://127.0.0.1/kiosk")
        save.performClick()
        assertTrue(views.filterIsInstance<TextView>().any { it.text.startsWith("✗") })
        assertFalse(Prefs.isConfigured(app))

        url.setText("  http://127.0.0.1:8080/kiosk  ")
        save.performClick()
        // The switch back to MainActivity is only checked after 600 ms of looper time.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        // The stored URL has no surrounding spaces.
        assertEquals("http://127.0.0.1:8080/kiosk", Prefs.get(app).getString(Prefs.KEY_KIOSK_URL, null))
        assertTrue(Prefs.isConfigured(app))
        assertEquals(MainActivity::class.java.name, shadowOf(config).nextStartedActivity.component?.className)
        assertTrue(config.isFinishing)
    }

    @Test fun deviceOwnerReceiverIsARegisteredDeviceAdmin() {
        val info = app.packageManager.getReceiverInfo(
            ComponentName(app, DeviceOwnerReceiver::class.java), PackageManager.GET_META_DATA)
        assertEquals("android.permission.BIND_DEVICE_ADMIN", info.permission)
        // A nonzero value means a device-admin XML resource is attached.
        assertTrue(info.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA) != 0)
        val admins = app.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName), 0)
        // single() also fails if another receiver claims the admin action.
        assertEquals(DeviceOwnerReceiver::class.java.name, admins.single().activityInfo.name)
    }
}
