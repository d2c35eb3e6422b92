/*
 * Backs a remote folder picker by listing directories on a server and publishing the result as one
 * immutable state through a StateFlow. Each open call cancels the previous load, shows the
 * requested path at once, resolves a blank path to the home directory, then lists it under a
 * timeout. Only directory and symlink names are kept, sorted without regard to case.
 * setPathDirectly edits the shown path without fetching anything.
 */
package digital.vmstudio.code.feature.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.sftp.model.RemoteFileType
import digital.vmstudio.code.core.sftp.model.RemoteListingOptions
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class FolderPickerViewModel @Inject constructor(
    private val remoteFileSystem: RemoteFileSystem,
) : ViewModel() {
    private val _state = MutableStateFlow(FolderPickerState())
    internal val state: StateFlow<FolderPickerState> = _state.asStateFlow()
    /**
     * Held so a newer open call can cancel an older load before its result overwrites the newer
     * state.
     */
    private var loading: Job? = null

    fun setPathDirectly(newPath: String) {
        // For example, "home/me" becomes "/home/me".
        val clean = if (newPath.startsWith("/")) newPath else "/$newPath"
        _state.update { it.copy(path = clean) }
    }

    fun open(serverId: String, path: String) {
        loading?.cancel()
        // Show the requested path right away while the home directory and listing are resolved.
        _state.update { it.copy(path = path.ifBlank { "/" }, isLoading = true, error = null) }
        loading = viewModelScope.launch {
            val target = if (path.isBlank()) {
                // A failed lookup and a lookup that runs past 4 seconds both fall back to "/".
                withTimeoutOrNull(4_000) { (remoteFileSystem.homeDirectory(serverId) as? VmResult.Success)?.value } ?: "/"
            } else {
                path
            }
            // The resolved path is published before the listing starts, so the user sees the home
            // directory while entries load.
            _state.update { it.copy(path = target) }
            when (
                val result =
                    withTimeoutOrNull(8_000) {
                        remoteFileSystem.list(serverId, target, RemoteListingOptions(includeHidden = true))
                    }
            ) {
                is VmResult.Success -> _state.value =
                    FolderPickerState(
                        path = target,
                        folders =
                            result.value
                                .filter { entry ->
                                    entry.type == RemoteFileType.DIRECTORY || entry.symlinkTarget != null
                                }
                                .map { entry -> entry.name }
                                .sortedBy { name -> name.lowercase(Locale.ROOT) },
                        isLoading = false,
                    )
                is VmResult.Failure -> _state.value =
                    FolderPickerState(path = target, folders = emptyList(), isLoading = false, error = result.error)
                // A timeout clears the entries like a failure, while other fields stay through copy.
                null -> _state.update {
                    it.copy(
                        folders = emptyList(),
                        isLoading = false,
                        error = VmError.Unexpected("Folder listing timed out. You can still use '$target' or enter a path manually below."),
                    )
                }
            }
        }
    }
}
