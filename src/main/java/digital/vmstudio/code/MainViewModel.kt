/*
 * Publishes app-level UI state from preferences and connectivity, and makes one auto-connect
 * attempt when created. The init coroutine takes a snapshot of preferences and saved servers, lets
 * the selection resolver choose a server, then asks the connection manager for its session.
 * uiState merges the two flows separately.
 */
package digital.vmstudio.code

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.net.NetworkMonitor
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    preferencesRepository: UserPreferencesRepository,
    networkMonitor: NetworkMonitor,
    serverRepository: ServerRepository,
    connectionManager: SshConnectionManager,
    serverSelectionResolver: ServerSelectionResolver,
) : ViewModel() {

    init {
        // Opens a session to the selected server on start when auto-connect is enabled.
        viewModelScope.launch {
            // first() reads one current value, so later preference changes never start another
            // connection attempt.
            val preferences = preferencesRepository.preferences.first()
            if (!preferences.vpsAutoConnectEnabled) return@launch
            val servers = serverRepository.getServers().first()
            // When the resolver yields no server, the elvis return ends the coroutine without
            // connecting.
            val serverId = serverSelectionResolver.select(
                servers = servers,
                autoConnectServerId = preferences.autoConnectServerId,
            ).server?.id ?: return@launch
            connectionManager.session(serverId)
        }
    }

    /**
     * combine emits only after both flows have produced a value; Eagerly starts collecting at
     * construction, so Loading shows until then.
     */
    val uiState: StateFlow<MainUiState> =
        combine(preferencesRepository.preferences, networkMonitor.isOnline()) { preferences, online ->
            MainUiState.Ready(preferences = preferences, online = online)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, MainUiState.Loading)
}
