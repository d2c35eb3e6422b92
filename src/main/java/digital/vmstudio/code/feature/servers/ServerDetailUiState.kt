/*
 * Immutable snapshot of one server screen: server, connection state, pending host-key verdict,
 * error, busy flags, telemetry, Docker containers and logs, and laptop action result. Every field
 * has a default, so a bare instance starts disconnected.
 */
package digital.vmstudio.code.feature.servers

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.ssh.connection.ServerInfo
import digital.vmstudio.code.core.ssh.connection.SshConnectionState
import digital.vmstudio.code.core.ssh.host.HostKeyVerdict
import digital.vmstudio.code.core.ssh.model.Server

data class ServerDetailUiState(
    val server: Server? = null,
    val connectionState: SshConnectionState = SshConnectionState.Disconnected,
    val pendingHostKey: HostKeyVerdict? = null,
    val error: VmError? = null,
    val isBusy: Boolean = false,
    val isAutoConnect: Boolean = false,
    val telemetry: VpsTelemetry? = null,
    val isLoadingTelemetry: Boolean = false,
    val containers: List<DockerContainerInfo> = emptyList(),
    val hasDocker: Boolean = false,
    val containerLogs: Pair<String, String>? = null,
    val laptopActionResult: LaptopActionResult? = null,
    val isLaptopActionBusy: Boolean = false,
) {
    /**
     * Delegates to the connection state, so it always agrees with connectionState.
     */
    val isConnected: Boolean get() = connectionState.isConnected
    /**
     * Non-null only in the Connected state; any other state yields null.
     */
    val serverInfo: ServerInfo? get() = (connectionState as? SshConnectionState.Connected)?.serverInfo
}
