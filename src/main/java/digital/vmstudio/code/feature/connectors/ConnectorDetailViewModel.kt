/*
 * Drives the detail screen for one connector, publishing everything through a single state flow.
 * `load` looks the connector up in the registry and shows its static info and default field
 * values. It then fills in live status and stored values, and starts one observation coroutine
 * chosen by connector id. The user actions (OAuth, test, configure, sync, disconnect, MCP server
 * edits) each launch a coroutine that sets a busy, testing or syncing flag, calls the connector or
 * MCP manager, and writes the outcome back. `load` must run first, because the connector actions
 * find their connector through the id it stored.
 */
package digital.vmstudio.code.feature.connectors

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.ai.mcp.McpManager
import digital.vmstudio.code.core.ai.mcp.McpServerConfig
import digital.vmstudio.code.core.common.error.displayText
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.connectors.ConnectorRegistry
import digital.vmstudio.code.core.connectors.ConnectorResult
import digital.vmstudio.code.core.connectors.ConnectorStatus
import digital.vmstudio.code.core.connectors.HubConnector
import digital.vmstudio.code.core.git.GitHubAuthCoordinator
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Keeps the state of one connector at a time, and a later `load` with another id repoints it.
 */
@HiltViewModel
class ConnectorDetailViewModel @Inject constructor(
    private val registry: ConnectorRegistry,
    private val gitHubAuthCoordinator: GitHubAuthCoordinator,
    private val mcpManager: McpManager,
    private val preferencesRepository: UserPreferencesRepository,
) : ViewModel() {
    /**
     * Every write goes through `update`, which copies from the latest value, so the hydration,
     * observation and action coroutines do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(ConnectorDetailUiState())
    val uiState: StateFlow<ConnectorDetailUiState> = _uiState.asStateFlow()

    /**
     * Holds the latest OAuth, test, configure or MCP test; starting any of these cancels the one
     * before, while sync, disconnect, toggle and delete run outside it.
     */
    private var activeJob: Job? = null
    /**
     * Replaced on each `load`, so loading again never leaves two collectors writing status into
     * the same state.
     */
    private var observationJob: Job? = null
    /**
     * Replaced on each `load`, so an earlier connector's status and stored values never land in
     * the state of the one loaded after it.
     */
    private var hydrationJob: Job? = null

    fun load(connectorId: String) {
        val connector = registry.find(connectorId)
        if (connector == null) {
            _uiState.update {
                // Only the id and message change here; other fields keep their earlier values and
                // no observation is started.
                it.copy(connectorId = connectorId, error = "Connector '$connectorId' not found.")
            }
            return
        }

        val info = connector.info
        // Maps each config field key to its default value, and if two fields share a key the later
        // one wins.
        val defaults = info.configFields.associate { field -> field.key to field.defaultValue }

        // Field values typed for this same connector survive a reload, while switching from
        // "github" to "mcp" resets them to the defaults; category and capability names get spaces
        // in place of underscores for display.
        _uiState.update {
            it.copy(
                connectorId = info.id,
                connectorName = info.name,
                description = info.description,
                category = info.category.name.replace('_', ' '),
                status = connector.status,
                capabilities = info.capabilities.map { cap -> cap.name.replace('_', ' ') },
                configFields = info.configFields,
                fieldValues = if (it.connectorId == info.id && it.fieldValues.isNotEmpty()) it.fieldValues else defaults,
                primaryOAuthLabel = info.primaryOAuthLabel,
                error = null,
            )
        }

        // Hydrate live status and persisted values
        hydrationJob?.cancel()
        hydrationJob = viewModelScope.launch {
            // Replaces the status read synchronously from the `status` property just above with
            // the value from the suspend call.
            val liveStatus = connector.status()
            val persisted = connector.currentFieldValues()
            _uiState.update { current ->
                val merged = defaults + current.fieldValues + persisted
                current.copy(
                    status = liveStatus,
                    fieldValues = merged
                )
            }
        }

        observationJob?.cancel()
        observationJob = viewModelScope.launch {
            // Only these ids get an observer; for any other id this coroutine ends at once.
            when (connectorId) {
                "github" -> {
                    gitHubAuthCoordinator.state.collect { gh ->
                        _uiState.update { cur ->
                            val newStatus = when {
                                gh.isAuthenticating -> ConnectorStatus.CONNECTING
                                gh.isConnected -> ConnectorStatus.CONNECTED
                                gh.error != null -> ConnectorStatus.ERROR
                                else -> ConnectorStatus.NOT_CONFIGURED
                            }
                            cur.copy(
                                status = newStatus,
                                githubPendingCode = gh.pendingDeviceAuth?.userCode,
                                githubVerificationUrl = gh.pendingDeviceAuth?.verificationUrlWithCode,
                                configResult = if (gh.statusMessage != null) {
                                    ConnectorResult(
                                        success = gh.error == null,
                                        message = if (gh.error == null) gh.statusMessage else null,
                                        error = gh.error?.displayText() ?: if (!gh.isConnected) gh.statusMessage else null
                                    )
                                } else cur.configResult
                            )
                        }
                    }
                }
                "mcp" -> {
                    mcpManager.servers.collect { servers ->
                        _uiState.update { cur ->
                            cur.copy(
                                mcpServers = servers,
                                status = when {
                                    servers.any { it.isEnabled } -> ConnectorStatus.CONNECTED
                                    servers.isNotEmpty() -> ConnectorStatus.DISCONNECTED
                                    else -> ConnectorStatus.NOT_CONFIGURED
                                }
                            )
                        }
                    }
                }
                "vm-hub", "omniroute", "google-drive" -> {
                    // The preferences value itself is unused; each emission just triggers a fresh
                    // read of the connector's status and stored fields.
                    preferencesRepository.preferences.collect {
                        val freshStatus = connector.status()
                        val freshPersisted = connector.currentFieldValues()
                        _uiState.update { cur ->
                            val merged = defaults + cur.fieldValues + freshPersisted
                            cur.copy(
                                status = if (cur.status == ConnectorStatus.CONNECTING && freshStatus != ConnectorStatus.CONNECTED) {
                                    ConnectorStatus.CONNECTING
                                } else freshStatus,
                                fieldValues = merged
                            )
                        }
                    }
                }
            }
        }
    }

    fun startOneClickOAuth(openUrl: (String) -> Unit) {
        // Falls back to an empty id before any `load`, and the method returns when the registry
        // finds no connector.
        val id = _uiState.value.connectorId ?: ""
        val connector = registry.find(id) ?: return
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            _uiState.update { it.copy(isConfiguring = true, error = null, configResult = null) }
            try {
                val result = connector.startOneClickOAuth(openUrl)
                
                // If the connector still reports CONNECTING after the call, the interactive flow
                // is ongoing, so that status is kept instead of asking `status()`.
                val newStatus = if (connector.status == ConnectorStatus.CONNECTING) {
                    ConnectorStatus.CONNECTING
                } else {
                    connector.status()
                }
                // Rehydrate persisted fields after interactive OAuth
                val persisted = connector.currentFieldValues()
                
                _uiState.update { cur ->
                    cur.copy(
                        isConfiguring = false, 
                        configResult = result,
                        status = newStatus,
                        fieldValues = cur.fieldValues + persisted
                    )
                }
            } catch (e: Exception) {
                // Clears the busy flag and shows the exception message, which replaces any earlier
                // error even when the message is null.
                _uiState.update { it.copy(isConfiguring = false, error = e.message) }
            }
        }
    }

    fun cancelGitHubAuth() {
        gitHubAuthCoordinator.cancelSignIn()
    }

    fun testConnection() {
        val id = _uiState.value.connectorId ?: ""
        val connector = registry.find(id) ?: return
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            _uiState.update { it.copy(isTesting = true, testResult = null, error = null) }
            try {
                val result = connector.testConnection()
                val freshStatus = connector.status()
                // A passing test always shows CONNECTED. A failing test on a connector that claims
                // CONNECTED shows ERROR, and otherwise the fresh status, such as NOT_CONFIGURED,
                // is shown as is.
                val nextStatus = if (result.success) ConnectorStatus.CONNECTED else {
                    if (freshStatus == ConnectorStatus.CONNECTED) ConnectorStatus.ERROR else freshStatus
                }
                _uiState.update { it.copy(isTesting = false, testResult = result, status = nextStatus) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isTesting = false, error = e.message) }
            }
        }
    }

    fun configure(settings: Map<String, String>) {
        val id = _uiState.value.connectorId ?: ""
        val connector = registry.find(id) ?: return
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            _uiState.update { it.copy(isConfiguring = true, error = null, configResult = null) }
            try {
                val result = connector.configure(settings)
                val freshStatus = connector.status()
                _uiState.update { 
                    it.copy(
                        isConfiguring = false, 
                        configResult = result, 
                        status = if (result.success) freshStatus else ConnectorStatus.ERROR
                    ) 
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isConfiguring = false, error = e.message) }
            }
        }
    }

    fun syncHubProjects() {
        // Always uses the "vm-hub" connector, whatever id is loaded, and does nothing unless it is
        // a `HubConnector`.
        val connector = registry.find("vm-hub") as? HubConnector ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncingHub = true, testResult = null) }
            val result = connector.syncProjects()
            _uiState.update { cur ->
                val finalRes = when (result) {
                    is VmResult.Success -> ConnectorResult(true, "Synced ${result.value} X-Brain workspaces & tasks")
                    is VmResult.Failure -> ConnectorResult(false, null, result.error.displayText())
                }
                cur.copy(isSyncingHub = false, testResult = finalRes)
            }
        }
    }

    // MCP Server Management
    fun toggleMcpServer(id: String, enabled: Boolean) {
        // No state is written here; with "mcp" loaded, the servers observer picks up the change.
        viewModelScope.launch {
            mcpManager.toggleServer(id, enabled)
        }
    }

    fun testMcpServer(server: McpServerConfig) {
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            _uiState.update { it.copy(isTesting = true, testResult = null) }
            try {
                val result = mcpManager.testServer(server)
                _uiState.update { cur ->
                    val res = when (result) {
                        is VmResult.Success -> ConnectorResult(true, "${server.name}: ${result.value.size} tool(s) discovered")
                        is VmResult.Failure -> ConnectorResult(false, null, "${server.name}: ${result.error.displayText()}")
                    }
                    cur.copy(isTesting = false, testResult = res)
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isTesting = false, error = e.message) }
            }
        }
    }

    fun deleteMcpServer(id: String) {
        viewModelScope.launch {
            // Like toggling, removal reaches the screen only through the servers flow.
            mcpManager.removeServer(id)
        }
    }

    fun disconnect() {
        val id = _uiState.value.connectorId ?: ""
        val connector = registry.find(id) ?: return
        viewModelScope.launch {
            // Clears any test result and shows the disconnect outcome as the config result, next
            // to the status read afterwards.
            val result = connector.disconnect()
            val freshStatus = connector.status()
            _uiState.update {
                it.copy(testResult = null, configResult = result, status = freshStatus)
            }
        }
    }
}
