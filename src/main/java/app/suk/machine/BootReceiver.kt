package app.suk.machine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts MainActivity once the device has booted, both after the regular boot
 * and during the locked direct-boot phase.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.LOCKED_BOOT_COMPLETED" -> {
                val launch = Intent(context, MainActivity::class.java).apply {
                    // A receiver context has no task of its own, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(launch)
            }
        }
    }
}
