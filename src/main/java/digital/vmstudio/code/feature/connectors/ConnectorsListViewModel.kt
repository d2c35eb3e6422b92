/*
 * Builds the connector list screen state: each refresh asks every connector in the registry for
 * its status and turns it into a ConnectorListItem. The list is published through a StateFlow.
 */
package digital.vmstudio.code.feature.connectors

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.connectors.ConnectorRegistry
import digital.vmstudio.code.core.connectors.ConnectorStatus
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Lists every Connector the [ConnectorRegistry] knows about, with the current
 * status of each Connector.
 */
@HiltViewModel
class ConnectorsListViewModel @Inject constructor(
    private val registry: ConnectorRegistry,
) : ViewModel() {

    /**
     * Only this class writes the mutable flow; observers get the read-only uiState.
     */
    private val _uiState = MutableStateFlow(ConnectorsListUiState())
    val uiState: StateFlow<ConnectorsListUiState> = _uiState.asStateFlow()

    init {
        // Starts the first load when the ViewModel is created; call refresh() to reload.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clears any earlier error and marks loading before the statuses are queried.
            _uiState.update { it.copy(isLoading = true, error = null) }
            // Statuses are queried one at a time, in registry order. Any status other than
            // NOT_CONFIGURED marks the item as configured.
            val items = registry.connectors.map { connector ->
                val status = connector.status()
                ConnectorListItem(
                    id = connector.info.id,
                    name = connector.info.name,
                    category = connector.info.category.name,
                    description = connector.info.description,
                    status = status,
                    isConfigured = status != ConnectorStatus.NOT_CONFIGURED,
                    capabilities = connector.info.capabilities.map { it.name },
                )
            }
            _uiState.update { it.copy(connectors = items, isLoading = false) }
        }
    }
}
