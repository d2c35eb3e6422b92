/*
 * Stored state of a connector account (not core.connectors.ConnectorStatus).
 */
package digital.vmstudio.code.core.database.entity

enum class ConnectorStatus { DISCONNECTED, CONNECTED, NEEDS_REAUTH, ERROR }
