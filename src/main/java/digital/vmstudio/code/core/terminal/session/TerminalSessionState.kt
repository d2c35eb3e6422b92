/*
 * The life of one terminal session: starting while the shell channel opens, running, closed when
 * the remote shell ends (with its exit status when the server sends one), or failed with an error.
 */
package digital.vmstudio.code.core.terminal.session

import digital.vmstudio.code.core.common.error.VmError

sealed class TerminalSessionState {
    data object Starting : TerminalSessionState()

    data object Running : TerminalSessionState()

    data class Closed(val exitStatus: Int?) : TerminalSessionState()

    data class Failed(val error: VmError) : TerminalSessionState()
}
