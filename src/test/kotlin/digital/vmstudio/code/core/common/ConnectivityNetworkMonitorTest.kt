/*
 * Drives the shadow ConnectivityManager through a loss and a return of the active network, and
 * expects ConnectivityNetworkMonitor.isOnline to emit true, false, true. The network gets the
 * internet capability first, so the first value is online.
 */
package digital.vmstudio.code.core.common

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import digital.vmstudio.code.core.common.net.ConnectivityNetworkMonitor
import digital.vmstudio.code.core.common.net.NetworkMonitor
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityNetworkMonitorTest {
    @Test
    fun followsConnectivityOnlineAndOffline() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val shadow = shadowOf(manager)
        val network = manager.activeNetwork!!
        val activeInfo = manager.activeNetworkInfo
        val internet = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadow.setNetworkCapabilities(network, internet)
        val monitor: NetworkMonitor = ConnectivityNetworkMonitor(context)

        // UNDISPATCHED starts collecting on this thread at once. The loop below waits until the
        // monitor has registered a callback, so the callbacks fired next reach it.
        val states = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            withTimeout(5_000) { monitor.isOnline().take(3).toList() }
        }
        while (shadow.networkCallbacks.isEmpty()) Thread.sleep(10)
        // Cleared before onLost, so the manager reports no active network when the callback runs.
        // The pause after it gives the collector time to take the offline value before the network
        // returns.
        shadow.setActiveNetworkInfo(null)
        shadow.networkCallbacks.forEach { it.onLost(network) }
        Thread.sleep(100)
        shadow.setActiveNetworkInfo(activeInfo)
        shadow.networkCallbacks.forEach { it.onAvailable(network) }

        assertEquals(listOf(true, false, true), states.await())
    }
}
