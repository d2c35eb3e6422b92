/*
 * Where a server's connection stands, and what the server reported once connected.
 */
package digital.vmstudio.code.core.ssh.connection

import digital.vmstudio.code.core.common.error.VmError

/**
 * isConnected is true only for Connected, so Connecting and Failed both read as not connected.
 */
sealed interface SshConnectionState {
    val isConnected: Boolean get() = this is Connected

    data object Disconnected : SshConnectionState
    data object Connecting : SshConnectionState
    data class Connected(val serverInfo: ServerInfo) : SshConnectionState
    data class Failed(val error: VmError) : SshConnectionState
}

/**
 * Host, port and user say where the session went; the rest is what the server reported once
 * connected, plus the time it connected in milliseconds.
 */
data class ServerInfo(
    val host: String,
    val port: Int,
    val username: String,
    val serverVersion: String,
    val hostKeyFingerprint: String,
    val connectedAtMillis: Long,
)
