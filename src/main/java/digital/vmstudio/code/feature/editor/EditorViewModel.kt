/*
 * Backs the editor for one file (route arguments "serverId" and "path"): loads its text, keeps the
 * edits with undo and redo, and saves. The file is read and written through the remote file system
 * (SFTP, or this device's storage for the local ids, GitHub clones included); before saving, its
 * size and modification time are compared with those it had when loaded, and a file changed on the
 * server is reported as a conflict instead of being overwritten (overwrite() saves anyway, reload()
 * takes the server's version). Each save is written to the activity log. The GitHub client the
 * component passes is not used.
 */
package digital.vmstudio.code.feature.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.ActivityCategory
import digital.vmstudio.code.core.database.repository.ActivityRepository
import digital.vmstudio.code.core.editor.EditorSnapshot
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class EditorViewModel @Inject constructor(
    private val remoteFileSystem: RemoteFileSystem,
    @Suppress("UNUSED_PARAMETER") gitHubRepositoryClient: GitHubRepositoryClient,
    private val serverRepository: ServerRepository,
    private val activityRepository: ActivityRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private val serverId: String = checkNotNull(savedStateHandle["serverId"])
    private val path: String = checkNotNull(savedStateHandle["path"])
    private val _uiState = MutableStateFlow(EditorUiState(filePath = path))
    val uiState: StateFlow<EditorUiState> = _uiState.asStateFlow()

    /** The text field's value, with the cursor and selection. */
    var textFieldValue by mutableStateOf(TextFieldValue())
        private set
    private val undoStack = ArrayDeque<TextFieldValue>()
    private val redoStack = ArrayDeque<TextFieldValue>()

    /** Size and modification time of the file when it was last loaded or saved. */
    private var loadedVersion: Pair<Long, Long>? = null

    init {
        viewModelScope.launch {
            val name = (serverRepository.get(serverId) as? VmResult.Success)?.value?.name ?: serverId
            _uiState.update { it.copy(serverName = name) }
        }
        load()
    }

    fun onTextFieldValueChange(value: TextFieldValue) {
        if (value.text != textFieldValue.text) {
            undoStack.addLast(textFieldValue)
            if (undoStack.size > MAX_UNDO) undoStack.removeFirst()
            redoStack.clear()
        }
        setText(value)
    }

    fun undo() {
        val previous = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(textFieldValue)
        setText(previous)
    }

    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(textFieldValue)
        setText(next)
    }

    fun save() = save(force = false)

    /** Saves over a version changed on the server. */
    fun overwrite() = save(force = true)

    /** Drops the edits and loads the server's version. */
    fun reload() {
        undoStack.clear()
        redoStack.clear()
        load()
    }

    fun clearSaveError() {
        _uiState.update { it.copy(saveError = null) }
    }

    private fun load() {
        _uiState.update { it.copy(isLoading = true, loadError = null, saveError = null) }
        viewModelScope.launch {
            loadedVersion = version()
            when (val text = remoteFileSystem.readText(serverId, path)) {
                is VmResult.Success -> {
                    textFieldValue = TextFieldValue(text.value)
                    _uiState.update { it.copy(isLoading = false, snapshot = EditorSnapshot(text.value, text.value)) }
                }
                is VmResult.Failure -> _uiState.update { it.copy(isLoading = false, loadError = text.error) }
            }
        }
    }

    private fun save(force: Boolean) {
        val text = _uiState.value.snapshot?.text ?: return
        _uiState.update { it.copy(isSaving = true, saveError = null) }
        viewModelScope.launch {
            val result = when {
                !force && loadedVersion != null && version() != loadedVersion -> VmResult.Failure(
                    VmError.FileSystem(CONFLICT, "Someone changed $path after it was opened. Reload it or overwrite it.", path = path),
                )
                else -> remoteFileSystem.writeText(serverId, path, text).also { if (it is VmResult.Success) loadedVersion = version() }
            }
            when (result) {
                is VmResult.Success -> {
                    _uiState.update { state -> state.copy(isSaving = false, snapshot = state.snapshot?.copy(savedText = text)) }
                    activityRepository.record(ActivityCategory.FILE, "Saved ${path.substringAfterLast('/')}", path, serverId = serverId)
                }
                is VmResult.Failure -> _uiState.update { it.copy(isSaving = false, saveError = result.error) }
            }
        }
    }

    private fun setText(value: TextFieldValue) {
        textFieldValue = value
        _uiState.update { state -> state.copy(snapshot = state.snapshot?.copy(text = value.text)) }
    }

    private suspend fun version(): Pair<Long, Long>? =
        (remoteFileSystem.stat(serverId, path) as? VmResult.Success)?.value?.let { it.sizeBytes to it.modifiedEpochSeconds }

    private companion object {
        const val CONFLICT = "This file changed on the server"
        const val MAX_UNDO = 200
    }
}
