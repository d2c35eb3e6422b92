/*
 * Groups connectors; DefaultConnectorRegistry.byCategory filters on ConnectorInfo.category.
 */
package digital.vmstudio.code.core.connectors

enum class ConnectorCategory {
    STORAGE,
    COMMUNICATION,
    AI,
    DEV_TOOLS,
    OTHER,
}
