/*
 * Lifecycle state of a connector, as reported by Connector.status.
 */
package digital.vmstudio.code.core.connectors

enum class ConnectorStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    CONFIGURED,
    ERROR,
    NOT_CONFIGURED,
}
