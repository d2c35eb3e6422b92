/*
 * Names which step of the resolver's fallback chain produced a selection.
 */
package digital.vmstudio.code.core.ssh.selection

enum class ServerSelectionReason {
    REQUESTED,
    AUTO_CONNECT,
    PREFERRED_REMOTE,
    FIRST_CONNECTED_REMOTE,
    FIRST_REMOTE,
    FIRST_SERVER,
    NONE,
}
