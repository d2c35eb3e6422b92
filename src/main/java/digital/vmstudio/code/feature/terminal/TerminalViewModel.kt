/*
 * Backs the terminal screen for one server (route argument "serverId"): opens shell sessions on it
 * as tabs, shows the active tab's screen and state, and sends typed lines to it. A line passes the
 * command guard first, so a risky one waits for the operator's approval and a refused or blocked
 * one is not sent. The font size follows the terminal font size preference.
 */
package digital.vmstudio.code.feature.terminal

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.command.CommandGuard
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.terminal.session.TerminalScreen
import digital.vmstudio.code.core.terminal.session.TerminalSessionManager
import digital.vmstudio.code.core.terminal.session.TerminalSessionState
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class TerminalViewModel @Inject constructor(
    private val sessionManager: TerminalSessionManager,
    private val commandGuard: CommandGuard,
    preferencesRepository: UserPreferencesRepository,
    private val serverRepository: ServerRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private val serverId: String = checkNotNull(savedStateHandle["serverId"])
    private val _uiState = MutableStateFlow(TerminalUiState())
    val uiState: StateFlow<TerminalUiState> = _uiState.asStateFlow()
    private var columns = 80
    private var rows = 24

    init {
        viewModelScope.launch {
            preferencesRepository.preferences.collect { prefs -> _uiState.update { it.copy(fontSizeSp = prefs.terminalFontSizeSp) } }
        }
        viewModelScope.launch {
            _uiState.map { it.activeSessionId }.distinctUntilChanged().flatMapLatest { id ->
                if (id == null) {
                    flowOf(TerminalScreen.EMPTY to TerminalSessionState.Starting)
                } else {
                    combine(sessionManager.screen(id), sessionManager.state(id)) { screen, state -> screen to state }
                }
            }.collect { (screen, state) -> _uiState.update { it.copy(screen = screen, sessionState = state) } }
        }
        openSession()
    }

    /** Opens one more shell on the server and makes it the active tab. */
    fun openSession() {
        _uiState.update { it.copy(isOpening = true, error = null) }
        viewModelScope.launch {
            val name = (serverRepository.get(serverId) as? VmResult.Success)?.value?.name ?: serverId
            when (val opened = sessionManager.open(serverId, columns, rows)) {
                is VmResult.Success -> _uiState.update {
                    val tab = TerminalTab(opened.value, "$name ${it.sessions.size + 1}", serverId)
                    it.copy(isOpening = false, sessions = it.sessions + tab, activeSessionId = tab.id)
                }
                is VmResult.Failure -> _uiState.update { it.copy(isOpening = false, error = opened.error) }
            }
        }
    }

    fun selectSession(id: String) {
        _uiState.update { it.copy(activeSessionId = id) }
    }

    fun closeSession(id: String) {
        sessionManager.close(id)
        _uiState.update { state ->
            val left = state.sessions.filterNot { it.id == id }
            state.copy(sessions = left, activeSessionId = state.activeSessionId.takeUnless { it == id } ?: left.lastOrNull()?.id)
        }
    }

    /** Sends [line] and a return to the active shell once the command guard lets it run. */
    fun submit(line: String) {
        val id = _uiState.value.activeSessionId ?: return
        viewModelScope.launch {
            if (line.isNotBlank()) {
                when (val authorized = commandGuard.authorize(serverId, line)) {
                    is VmResult.Failure -> return@launch _uiState.update { it.copy(error = authorized.error) }
                    is VmResult.Success -> _uiState.update { it.copy(error = null) }
                }
            }
            sessionManager.write(id, line + "\n")
        }
    }

    fun resize(columns: Int, rows: Int) {
        this.columns = columns
        this.rows = rows
        _uiState.value.activeSessionId?.let { sessionManager.resize(it, columns, rows) }
    }

    override fun onCleared() {
        _uiState.value.sessions.forEach { sessionManager.close(it.id) }
    }
}
