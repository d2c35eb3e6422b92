package digital.vmstudio.code.feature.connectors

import digital.vmstudio.code.core.connectors.ConnectorStatus

// ── Connectors list ───────────────────────────────────────────────────────────

data class ConnectorListItem(
    val id:           String,
    val name:         String,
    val category:     String,
    val description:  String,
    val status:       ConnectorStatus,
    val isConfigured: Boolean,
    val capabilities: List<String>
)
