package digital.vmstudio.code.feature.connectors

// ── UI state ──────────────────────────────────────────────────────────────────

data class ConnectorsListUiState(
    val connectors: List<ConnectorListItem> = emptyList(),
    val isLoading:  Boolean                = false,
    val error:      String?               = null
)
