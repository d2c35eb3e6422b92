/*
 * Opens and keeps one SSH session per server. A server whose host key is not yet known is not
 * connected: its key waits in pendingHostKeys until the user trusts it (which connects) or rejects
 * it. A key that differs from the trusted one is refused.
 */
package digital.vmstudio.code.core.ssh.connection

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.host.HostKeyVerdict
import kotlinx.coroutines.flow.StateFlow

interface SshConnectionManager {
    val pendingHostKeys: StateFlow<Map<String, HostKeyVerdict>>

    fun connectionState(serverId: String): StateFlow<SshConnectionState>

    /** The open session, connecting first when there is none. */
    suspend fun session(serverId: String): VmResult<SshSession>

    suspend fun disconnect(serverId: String)

    suspend fun trustPendingHostKey(serverId: String): VmResult<SshSession>

    fun rejectPendingHostKey(serverId: String)
}
