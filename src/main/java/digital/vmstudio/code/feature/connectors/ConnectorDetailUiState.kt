/*
 * Holds a read-only snapshot of one connector's detail screen. It covers the connector's identity
 * and description, its status, its config field specs with the entered values, flags for
 * configuring, testing and hub sync in progress, the last test and config results, MCP servers,
 * any pending GitHub code and link, and an error text.
 */
package digital.vmstudio.code.feature.connectors

import digital.vmstudio.code.core.ai.mcp.McpServerConfig
import digital.vmstudio.code.core.connectors.ConnectorFieldSpec
import digital.vmstudio.code.core.connectors.ConnectorResult
import digital.vmstudio.code.core.connectors.ConnectorStatus

/**
 * Every field has a default, so the no-argument constructor gives an empty state with a null
 * connectorId and a DISCONNECTED status.
 */
data class ConnectorDetailUiState(
    val connectorId:          String?                = null,
    val connectorName:        String                 = "",
    val description:          String                 = "",
    val category:             String                 = "",
    val status:               ConnectorStatus        = ConnectorStatus.DISCONNECTED,
    val capabilities:         List<String>           = emptyList(),
    val configFields:         List<ConnectorFieldSpec> = emptyList(),
    val fieldValues:          Map<String, String>    = emptyMap(),
    val primaryOAuthLabel:    String?                = null,
    val isConfiguring:        Boolean                = false,
    val isTesting:            Boolean                = false,
    val isSyncingHub:         Boolean                = false,
    val testResult:           ConnectorResult?       = null,
    val configResult:         ConnectorResult?       = null,
    val mcpServers:           List<McpServerConfig>  = emptyList(),
    val githubPendingCode:    String?                = null,
    val githubVerificationUrl: String?               = null,
    val error:                String?                = null
)
