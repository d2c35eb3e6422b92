/*
 * Exposes the pending host-key verdict for one remote server chosen through watch, and passes the
 * user's trust or reject decision to the connection manager. The watched id in serverId is the
 * shared state. pending combines it with the manager's per-server map, and trust and reject act
 * only on it, so watch must be called first or they do nothing.
 */
package digital.vmstudio.code.feature.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager
import digital.vmstudio.code.core.ssh.host.HostKeyVerdict
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the host-key verification prompt for a specific server.
 *
 * Watches [SshConnectionManager.pendingHostKeys] for the watched server and
 * exposes its pending [HostKeyVerdict]. [trust] accepts the pending key;
 * [reject] drops the pending verdict. Local servers are never watched.
 */
@HiltViewModel
class HostKeyPromptViewModel @Inject constructor(
    internal val connectionManager: SshConnectionManager,
) : ViewModel() {

    /**
     * Null means nothing is watched: watch was not called, was passed null, or was given a local
     * server.
     */
    private val serverId = MutableStateFlow<String?>(null)

    /** The pending verdict for [serverId], or null when nothing needs trust. */
    val pending: StateFlow<HostKeyVerdict?> =
        combine(connectionManager.pendingHostKeys, serverId) { pending, id ->
            id?.let { pending[it] }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    fun watch(server: String?) {
        // Local server ids become null here, so a local server yields a null pending value and
        // starts no session; watch(null) clears the watch the same way.
        this.serverId.value = server?.takeIf { !RemoteFileSystem.isLocalServer(it) }
        // Open a session for the watched server so a pending verdict can surface.
        this.serverId.value?.let { id ->
            viewModelScope.launch { connectionManager.session(id) }
        }
    }

    /** Trust the pending host key of the watched server. */
    fun trust() {
        // Reading the id before launching ties the decision to the server watched at the moment of
        // the call, even if watch changes it before the coroutine runs.
        val id = serverId.value ?: return
        viewModelScope.launch { connectionManager.trustPendingHostKey(id) }
    }

    /** Drop the pending host key of the watched server. */
    fun reject() {
        serverId.value?.let { connectionManager.rejectPendingHostKey(it) }
    }

    private companion object {
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
