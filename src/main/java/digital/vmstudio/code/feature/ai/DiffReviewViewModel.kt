/*
 * Reviews the uncommitted change of one file on a server: loads its diff (staged or not, as git
 * status says for the file), stages it, and commits it with a message from the commit sheet. The
 * file's folder is where git runs. Also matches a repo-relative path against a longer display
 * path, either by exact equality or by a suffix that starts at a slash.
 */
package digital.vmstudio.code.feature.ai

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.git.GitResult
import digital.vmstudio.code.core.git.GitService
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Checks whether a repo-relative path (e.g. `app/src/Main.kt`) names the same file as this
 * display path (e.g. `projects/myapp/app/src/Main.kt`). "Same file" holds when the two are
 * identical after removing a leading `./` from [repoRelative], OR when this path ends with
 * it at a segment boundary.
 *
 * Uses the leading-slash guard so we never match by a bare trailing *string* alone
 * (e.g. `moduleA/Foo.kt` must not match `mymoduleA/Foo.kt`). A null or blank
 * [repoRelative] never matches.
 */
internal fun String.isSamePath(repoRelative: String?): Boolean {
    if (repoRelative.isNullOrBlank()) return false
    val normalised = repoRelative.removePrefix("./")
    // For example, `a/b/Foo.kt` matches `./b/Foo.kt` through the suffix `/b/Foo.kt`, while
    // `ab/Foo.kt` does not match `b/Foo.kt`.
    return this == normalised || this.endsWith("/$normalised")
}

/** Route arguments: the server, the file's absolute path and, optionally, its branch. */
@HiltViewModel
class DiffReviewViewModel @Inject constructor(
    private val gitService: GitService,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private val _uiState = MutableStateFlow(
        DiffReviewUiState(
            filePath = savedStateHandle.get<String>("filePath").orEmpty(),
            serverId = savedStateHandle.get<String>("serverId").orEmpty(),
            branchName = savedStateHandle.get<String>("branchName").orEmpty(),
        ),
    )
    internal val uiState: StateFlow<DiffReviewUiState> = _uiState.asStateFlow()

    private val directory get() = _uiState.value.filePath.substringBeforeLast('/').ifEmpty { "/" }
    private val fileName get() = _uiState.value.filePath.substringAfterLast('/')

    init {
        load()
    }

    fun load() {
        _uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            val state = _uiState.value
            // git status names files from the repository root; the file is found by its path's end.
            val status = gitService.status(state.serverId, directory)
            val entry = (status as? GitResult.Success)?.value?.files?.firstOrNull { state.filePath.isSamePath(it.path) }
            val staged = entry != null && entry.index != ' ' && entry.index != '?'
            val branch = (status as? GitResult.Success)?.value?.branch
            when (val diff = gitService.diff(state.serverId, directory, fileName, staged)) {
                is GitResult.Success -> _uiState.update {
                    it.copy(isLoading = false, diff = diff.value, isStaged = staged, branchName = it.branchName.ifBlank { branch.orEmpty() })
                }
                is GitResult.Failure -> _uiState.update { it.copy(isLoading = false, error = diff.error) }
            }
        }
    }

    fun stage() {
        _uiState.update { it.copy(isSaving = true, error = null) }
        viewModelScope.launch {
            when (val added = gitService.add(_uiState.value.serverId, directory, fileName)) {
                is GitResult.Success -> {
                    _uiState.update { it.copy(isSaving = false) }
                    load()
                }
                is GitResult.Failure -> _uiState.update { it.copy(isSaving = false, error = added.error) }
            }
        }
    }

    fun showCommitSheet(show: Boolean) {
        _uiState.update { it.copy(showCommitSheet = show) }
    }

    /** Stages the file when it is not staged yet, then commits what is staged. */
    fun commit(message: String) {
        _uiState.update { it.copy(isSaving = true, error = null) }
        viewModelScope.launch {
            val state = _uiState.value
            val added = if (state.isStaged) GitResult.Success(Unit) else gitService.add(state.serverId, directory, fileName)
            val committed = if (added is GitResult.Failure) added else gitService.commit(state.serverId, directory, message.trim())
            when (committed) {
                is GitResult.Success -> _uiState.update { it.copy(isSaving = false, isStaged = false, isCommitted = true, showCommitSheet = false) }
                is GitResult.Failure -> _uiState.update { it.copy(isSaving = false, error = committed.error) }
            }
        }
    }
}
