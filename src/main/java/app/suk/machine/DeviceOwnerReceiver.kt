/*
 * Receives device-admin callbacks for enabling, disabling, and entering or leaving lock-task mode.
 * Each override only passes the call on to DeviceAdminReceiver, so the class adds no behaviour of
 * its own beyond being a concrete admin receiver.
 */
package app.suk.machine

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/**
 * Device-admin callbacks; each one only defers to the base class.
 */
class DeviceOwnerReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
    }

    /**
     * pkg is the name of the package that is entering lock-task mode.
     */
    override fun onLockTaskModeEntering(context: Context, intent: Intent, pkg: String) {
        super.onLockTaskModeEntering(context, intent, pkg)
    }

    override fun onLockTaskModeExiting(context: Context, intent: Intent) {
        super.onLockTaskModeExiting(context, intent)
    }

    companion object {
        private const val TAG = "NovaDeviceAdmin"
    }
}
