/*
 * Backs a server list screen by merging stored servers and groups with local scan, error and
 * loopback-probe state into one StateFlow of ServersUiState. Each method writes a private
 * MutableStateFlow, and the combine in uiState emits a new state whenever any of them or the
 * repository flows change. A subnet scan runs as one cancellable job kept in scanJob, so starting
 * a new scan or stopping cancels the previous one. Save and delete failures go to transientError,
 * which stays set until a later success or dismissError clears it.
 */
package digital.vmstudio.code.feature.servers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import digital.vmstudio.code.core.network.radar.DevRadar
import digital.vmstudio.code.core.network.radar.DiscoveredHost
import digital.vmstudio.code.core.network.radar.DiscoveredPort
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager
import digital.vmstudio.code.core.ssh.model.Server
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ssh.model.ServerGroup
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class ServersViewModel @Inject constructor(
    private val serverRepository: ServerRepository,
    private val connectionManager: SshConnectionManager,
    private val devRadar: DevRadar
) : ViewModel() {

    /**
     * Holds the last repository failure, shown as error; null means no error.
     */
    private val transientError = MutableStateFlow<VmError?>(null)
    private val isScanningRadar = MutableStateFlow(false)
    private val discoveredHosts = MutableStateFlow<List<DiscoveredHost>>(emptyList())
    private val phoneVpsListening = MutableStateFlow(false)
    private var scanJob: Job? = null
    private var scanGeneration = 0

    /**
     * Runs the loopback probe once at construction so phoneVpsListening has a real value without
     * the screen asking.
     */
    init {
        refreshPhoneVpsStatus()
    }

    /**
     * With six flows combine uses its array overload, so values arrive untyped in argument order
     * and are cast back by index; index 2 is the error even though it is set last in the state.
     * WhileSubscribed keeps the upstream collection alive for 5 seconds after the last collector
     * leaves.
     */
    @Suppress("UNCHECKED_CAST")
    val uiState: StateFlow<ServersUiState> =
        combine(
            serverRepository.getServers(),
            serverRepository.getGroups(),
            transientError,
            isScanningRadar,
            discoveredHosts,
            phoneVpsListening
        ) { values ->
            ServersUiState(
                isLoading = false,
                servers = values[0] as List<Server>,
                groups = values[1] as List<ServerGroup>,
                isScanningRadar = values[3] as Boolean,
                discoveredHosts = values[4] as List<DiscoveredHost>,
                isPhoneVpsListening = values[5] as Boolean,
                error = values[2] as VmError?
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = ServersUiState()
        )

    fun refreshPhoneVpsStatus() {
        viewModelScope.launch {
            // Probe for an SSH server listening locally on the device.
            val listening = withContext(Dispatchers.IO) {
                // A refused connection, a timeout after 400 ms or any other exception yields
                // false; only a completed connect yields true, and use closes the socket right
                // away.
                runCatching {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress("127.0.0.1", 8022), 400)
                    }
                }.isSuccess
            }
            phoneVpsListening.value = listening
        }
    }

    fun startRadarScan() {
        scanJob?.cancel()
        val generation = ++scanGeneration
        // Clears earlier results so the list holds only hosts reported by this scan.
        discoveredHosts.value = emptyList()
        isScanningRadar.value = true
        scanJob = viewModelScope.launch {
            try {
                // Each reported host is merged by ip: an unseen ip is appended and a known one
                // replaces its old entry in place, so order follows first sighting. For example,
                // hosts A, B and then an updated A give [A', B].
                devRadar.scanSubnet { host ->
                    discoveredHosts.update { current ->
                        if (current.none { it.ip == host.ip }) {
                            current + host
                        } else {
                            current.map { if (it.ip == host.ip) host else it }
                        }
                    }
                }
            } finally {
                // Runs whether the scan finishes, throws or is cancelled; only the latest scan
                // clears the flag.
                if (generation == scanGeneration) isScanningRadar.value = false
            }
        }
    }

    fun stopRadarScan() {
        scanJob?.cancel()
        // Set here as well because cancellation is cooperative and the job's finally block may not
        // have run yet.
        isScanningRadar.value = false
    }

    fun getConnectCode(host: DiscoveredHost, port: DiscoveredPort): String {
        return devRadar.generateConnectCode(host, port)
    }

    fun quickAddServer(
        name: String,
        host: String,
        port: Int,
        username: String,
        password: String,
        preferredShell: String = "",
        defaultDirectory: String = "",
        onSuccess: (String) -> Unit
    ) {
        viewModelScope.launch {
            // Quick add always uses password auth and the development environment; the port goes
            // into the draft as text.
            val draft = ServerDraft(
                name = name,
                host = host,
                port = port.toString(),
                username = username,
                authMethod = SshAuthMethod.PASSWORD,
                secretInput = password,
                environment = ServerEnvironment.DEVELOPMENT,
                preferredShell = preferredShell,
                defaultDirectory = defaultDirectory
            )

            when (val result = serverRepository.save(draft)) {
                is VmResult.Success -> {
                    transientError.value = null
                    // The callback receives the id of the server the repository saved.
                    onSuccess(result.value.id)
                }
                is VmResult.Failure -> transientError.value = result.error
            }
        }
    }

    fun deleteServer(serverId: String) {
        viewModelScope.launch {
            when (val result = serverRepository.delete(serverId)) {
                is VmResult.Failure -> transientError.value = result.error
                is VmResult.Success -> {
                    transientError.value = null
                    // The live session is closed only after the record is removed; if the delete
                    // fails, the connection is left open.
                    connectionManager.disconnect(serverId)
                }
            }
        }
    }

    fun dismissError() {
        transientError.value = null
    }
}
