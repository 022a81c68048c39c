/*
 * Tracks whether any Wi-Fi or cellular network is up and reports changes to a caller-supplied
 * lambda. It does this by registering a ConnectivityManager callback with a request that has no
 * criteria. Each handle string holds the toString of the last network seen for its transport, and
 * a blank handle means that transport is down. A gain in connectivity is reported only when the
 * state goes from disconnected to connected, while every loss is reported with the current state.
 * start unregisters any earlier callback before registering a new one.
 */
package live.hms.video.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkRequest

import java.util.Locale

class NetworkConnectionHelper(context: Context) {
    companion object {
        private const val TAG = "NetworkConnectionHelper"
    }
    private val manager: ConnectivityManager
    private var callback: NetworkCallback? = null
    private var wifiNetworkHandle: String
    private var cellularNetworkHandle: String

    init {
        manager = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        wifiNetworkHandle = ""
        cellularNetworkHandle = ""
    }

    private fun isCellularConnected() = cellularNetworkHandle.isNotBlank()
    private fun isConnected() = isWifiConnected() || isCellularConnected()
    private fun isWifiConnected() = wifiNetworkHandle.isNotBlank()
    /**
     * Null capabilities clear whichever handle equals this network. Otherwise the lowercased
     * capabilities text is matched against "wifi" and "cellular", and the network is recorded for
     * each transport found, so one network can fill both handles.
     */
    private fun updateNetworkInfo(network: Network) {
        val networkInfo = manager.getNetworkCapabilities(network)

        if (networkInfo == null) {
            if (wifiNetworkHandle == network.toString()) wifiNetworkHandle = ""
            if (cellularNetworkHandle == network.toString()) cellularNetworkHandle = ""
        } else {
            // Locale.ENGLISH keeps lowercasing the same whatever the device locale is.
            val netInfoString = networkInfo.toString().lowercase(Locale.ENGLISH)
            if (netInfoString.contains("wifi")) wifiNetworkHandle = network.toString()
            if (netInfoString.contains("cellular")) cellularNetworkHandle = network.toString()
        }
    }

    fun start(onStatusChange: (isConnected: Boolean) -> Unit) {
        if (callback != null) {
            stop()
        }
        val request: NetworkRequest = NetworkRequest.Builder().build()
        val newCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // The state is captured before the update, so a second network arriving while
                // already connected fires nothing.
                val oldVal = isConnected()
                updateNetworkInfo(network)
                if (!oldVal && isConnected()) {
                    onStatusChange.invoke(isConnected())
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                updateNetworkInfo(network)
                // This fires even when the other transport is still up, in which case it reports
                // true.
                onStatusChange.invoke(isConnected())
            }
        }
        callback = newCallback.also { manager.registerNetworkCallback(request, it) }
    }

    fun stop() {
        manager.unregisterNetworkCallback(callback!!)
        callback = null
    }
}
