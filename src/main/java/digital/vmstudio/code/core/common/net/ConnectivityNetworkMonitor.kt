/*
 * NetworkMonitor on ConnectivityManager: emits the current state, then again on every change of
 * the default network, without repeats.
 */
package digital.vmstudio.code.core.common.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged

@Singleton
class ConnectivityNetworkMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
) : NetworkMonitor {
    /**
     * Each collector registers its own default-network callback, and every callback event re-reads
     * the active network instead of using the network passed in. trySend never suspends the
     * callback thread; conflate lets a slow collector skip straight to the newest state.
     */
    override fun isOnline(): Flow<Boolean> = callbackFlow {
        val manager = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(manager.isOnlineNow()) }
            override fun onLost(network: Network) { trySend(manager.isOnlineNow()) }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(manager.isOnlineNow())
            }
        }
        // The current state is sent before registering, so a collector gets a first value even if
        // no callback fires; awaitClose keeps the flow open until collection stops, then
        // unregisters the callback.
        trySend(manager.isOnlineNow())
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged().conflate()

    /**
     * Online means an active network exists and its capabilities include internet access; a
     * missing network or missing capabilities gives false.
     */
    private fun ConnectivityManager.isOnlineNow(): Boolean =
        activeNetwork?.let { getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
