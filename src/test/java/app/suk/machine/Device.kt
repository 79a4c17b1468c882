/*
 * Test helpers shared by the Robolectric tests: a depth-first walk over a view tree, and a switch
 * that makes ConnectivityManager report internet access.
 */
package app.suk.machine

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Every view under view, itself first. */
internal fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

/** Reports the device online: Robolectric's default network lacks NET_CAPABILITY_INTERNET. */
internal fun reportOnline(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // The capabilities are attached to the current active network, so reading that network's
    // capabilities afterwards shows internet access.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
