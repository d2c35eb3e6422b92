/*
 * Backs the add/edit server form. Without a "serverId" route argument it starts a new server;
 * with one it loads that server into the draft, leaving the secrets blank so the stored ones are
 * kept unless the user types new ones. A preset fills the usual port, user and shell of a kind of
 * machine. Saving goes through the repository, which checks the fields; a saved existing server is
 * disconnected so its next connection uses the new settings.
 */
package digital.vmstudio.code.feature.servers

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class ServerEditUiState(
    val draft: ServerDraft = ServerDraft(name = "", host = ""),
    val preset: ServerPreset? = null,
    val isNew: Boolean = true,
    /** The server being edited already has a password or key stored. */
    val hasStoredCredential: Boolean = false,
    val isSaving: Boolean = false,
    val error: VmError? = null,
)

@HiltViewModel
class ServerEditViewModel @Inject constructor(
    private val serverRepository: ServerRepository,
    private val connectionManager: SshConnectionManager,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private val serverId: String? = savedStateHandle["serverId"]
    private val _uiState = MutableStateFlow(ServerEditUiState(isNew = serverId == null))
    val uiState: StateFlow<ServerEditUiState> = _uiState.asStateFlow()

    init {
        serverId?.let { id ->
            viewModelScope.launch {
                when (val found = serverRepository.get(id)) {
                    is VmResult.Failure -> _uiState.update { it.copy(error = found.error) }
                    is VmResult.Success -> with(found.value) {
                        _uiState.update {
                            it.copy(
                                draft = ServerDraft(
                                    id = id, name = name, host = host, port = port.toString(), username = username,
                                    authMethod = authMethod, environment = environment, groupId = groupId,
                                    preferredShell = preferredShell.orEmpty(), defaultDirectory = defaultDirectory.orEmpty(), notes = notes,
                                ),
                                hasStoredCredential = passwordCredentialId != null || privateKeyCredentialId != null,
                            )
                        }
                    }
                }
            }
        }
    }

    fun update(change: (ServerDraft) -> ServerDraft) {
        _uiState.update { it.copy(draft = change(it.draft), error = null) }
    }

    fun applyPreset(preset: ServerPreset) {
        _uiState.update { state ->
            val draft = state.draft
            state.copy(
                preset = preset,
                draft = when (preset) {
                    ServerPreset.CLOUD_VPS -> draft.copy(port = "22", username = "root", preferredShell = "")
                    ServerPreset.PHONE_VPS -> draft.copy(host = "127.0.0.1", port = "8022", preferredShell = "")
                    ServerPreset.WINDOWS_PC -> draft.copy(port = "22", preferredShell = "powershell")
                    ServerPreset.MAC_LINUX_PC -> draft.copy(port = "22", preferredShell = "")
                },
            )
        }
    }

    fun save(onSaved: (serverId: String) -> Unit) {
        _uiState.update { it.copy(isSaving = true, error = null) }
        viewModelScope.launch {
            when (val saved = serverRepository.save(_uiState.value.draft)) {
                is VmResult.Failure -> _uiState.update { it.copy(isSaving = false, error = saved.error) }
                is VmResult.Success -> {
                    if (serverId != null) connectionManager.disconnect(serverId)
                    _uiState.update { it.copy(isSaving = false) }
                    onSaved(saved.value.id)
                }
            }
        }
    }
}
