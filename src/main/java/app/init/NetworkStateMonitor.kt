/*
 * Tracks whether the device has a usable network and publishes it through a LiveData that starts
 * as true. register gets the ConnectivityManager from the application and posts false at once if
 * the active network is missing, disconnected or unavailable. It then registers a
 * NetworkStateCallback for internet-capable Wi-Fi or cellular networks. The registered flag makes
 * repeated register calls return early, and unregister undoes registration once and logs errors
 * instead of throwing.
 */
package app.init

import ad.loader.AdManager
import analytics.Logger
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.MutableLiveData
import strings.StringDecoder as AnythingDecoder

internal object NetworkStateMonitor {
    var networkCallback: NetworkStateCallback? = null

    var connectivityManager: ConnectivityManager? = null

    /**
     * Guards both methods, so between an unregister and the next register the callback is
     * registered at most once.
     */
    var registered = false

    /**
     * Starts true, so connectivity is assumed until a check says otherwise; the request classes
     * also post to it.
     */
    val networkAvailable: MutableLiveData<Boolean> = MutableLiveData(true)

    fun register() {
        if (registered) {
            return
        }

        // The service name comes from the decoder and the result is cast straight to
        // ConnectivityManager.
        connectivityManager = AdManager.application.getSystemService(AnythingDecoder.decode("", "")) as ConnectivityManager

        val networkInfo = connectivityManager?.activeNetworkInfo
        // Only the false case is posted here; a connected network keeps the current value.
        if (networkInfo == null || !networkInfo.isConnected || !networkInfo.isAvailable) {
            networkAvailable.postValue(false)
        }

        // Internet capability is required, and adding two transport types lets a network on either
        // one match.
        val builder = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)

        networkCallback = NetworkStateCallback()
        connectivityManager?.registerNetworkCallback(builder.build(), networkCallback!!)
        registered = true
    }

    fun unregister() {
        try {
            if (networkCallback != null && registered) {
                // The flag is cleared before the call, so a throwing unregister still lets a later
                // register create a new callback.
                registered = false
                connectivityManager?.unregisterNetworkCallback(networkCallback!!)
            }
        } catch (e: Exception) {
            Logger.debug(Logger.logTag, "${AnythingDecoder.decode("", "")}${e.message}")
        }
    }
}
