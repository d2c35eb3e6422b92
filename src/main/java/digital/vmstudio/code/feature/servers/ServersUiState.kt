/*
 * Holds the immutable state the servers list screen draws from, starting as loading with no data.
 * Derived values are recomputed on each read, and grouping matches each server's groupId against
 * groups, so a server whose group is absent falls under the null key.
 */
package digital.vmstudio.code.feature.servers

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.network.radar.DiscoveredHost
import digital.vmstudio.code.core.ssh.model.Server
import digital.vmstudio.code.core.ssh.model.ServerGroup

/**
 * Everything the servers list screen renders.
 */
data class ServersUiState(
    val isLoading: Boolean = true,
    val servers: List<Server> = emptyList(),
    val groups: List<ServerGroup> = emptyList(),
    /** The radar scan is running. */
    val isScanningRadar: Boolean = false,
    val discoveredHosts: List<DiscoveredHost> = emptyList(),
    /** The phone VPS listener is up. */
    val isPhoneVpsListening: Boolean = false,
    val error: VmError? = null,
) {
    /**
     * Stays false while loading, so the initial empty list is not shown as an empty state; only
     * isLoading false with zero servers gives true.
     */
    val isEmpty: Boolean get() = !isLoading && servers.isEmpty()

    /** Servers bucketed under their group; ungrouped under a null key. */
    val grouped: Map<ServerGroup?, List<Server>>
        get() = servers.groupBy { s -> groups.firstOrNull { it.id == s.groupId } }
}
