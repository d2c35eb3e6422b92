/*
 * Static description of a connector, read to label it and to render its settings inputs.
 */
package digital.vmstudio.code.core.connectors

/**
 * The defaults describe a connector with no capabilities, no input fields and no OAuth action.
 */
data class ConnectorInfo(
    val id: String,
    val name: String,
    val category: ConnectorCategory,
    val description: String,
    val capabilities: Set<ConnectorCapability> = emptySet(),
    val requiresConfiguration: Boolean = true,
    /** Input fields the settings screen renders for this connector. */
    val configFields: List<ConnectorFieldSpec> = emptyList(),
    /**
     * Label of the connector's one-click OAuth action, or null when it has none.
     */
    val primaryOAuthLabel: String? = null,
)
