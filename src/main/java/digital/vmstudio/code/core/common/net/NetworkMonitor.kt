/*
 * Tells whether the device has a network with internet access, as a flow that follows changes.
 */
package digital.vmstudio.code.core.common.net

import kotlinx.coroutines.flow.Flow

interface NetworkMonitor {
    fun isOnline(): Flow<Boolean>
}
