/*
 * Immutable snapshot of the terminal view: open tabs, the active one, its screen and session
 * state, font size and any error.
 */
package digital.vmstudio.code.feature.terminal

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.terminal.session.TerminalScreen
import digital.vmstudio.code.core.terminal.session.TerminalSessionState

data class TerminalUiState(
    val isOpening: Boolean = false,
    val sessions: List<TerminalTab> = emptyList(),
    val activeSessionId: String? = null,
    val screen: TerminalScreen = TerminalScreen.EMPTY,
    val sessionState: TerminalSessionState = TerminalSessionState.Starting,
    val fontSizeSp: Float = 12.5f,
    val error: VmError? = null,
) {
    /**
     * Null when activeSessionId is null or matches no tab; the first match wins on duplicate ids.
     */
    val activeTab: TerminalTab? get() = sessions.firstOrNull { it.id == activeSessionId }
    val hasSessions: Boolean get() = sessions.isNotEmpty()
}
