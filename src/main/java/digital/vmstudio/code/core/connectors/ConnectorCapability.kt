/*
 * Actions a connector can advertise through ConnectorInfo.capabilities.
 */
package digital.vmstudio.code.core.connectors

enum class ConnectorCapability {
    LIST_FILES,
    READ_FILE,
    WRITE_FILE,
    SEND_MESSAGE,
    TEST_CONNECTION,
    BACKUP,
    SYNC,
}
