/*
 * Lists a Drive folder's children page by page for a Compose screen, using either the user's
 * personal Drive (through a workspace access token) or the hub's shared drive. A preferences flow
 * sets the sign-in flag and the source, then starts the first load. Source changes, opening a
 * folder and going up all change the folder stack and then call refresh, which drops the shown
 * rows and reloads from the first page. loadMore continues from the stored page token. Each page
 * is merged into files, deduplicated by id and sorted with folders first, then by name.
 */
package digital.vmstudio.code.feature.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.common.result.map
import digital.vmstudio.code.core.connectors.drive.GoogleDriveClient
import digital.vmstudio.code.core.connectors.google.GoogleWorkspaceTokenProvider
import digital.vmstudio.code.core.project.VmProjectHubClient
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@HiltViewModel
class DriveFilesViewModel @Inject constructor(
    private val hub: VmProjectHubClient,
    private val drive: GoogleDriveClient,
    private val tokens: GoogleWorkspaceTokenProvider,
    preferences: UserPreferencesRepository,
) : ViewModel() {
    var personal by mutableStateOf(false)
        private set
    var hubSignedIn by mutableStateOf(false)
        private set
    /**
     * Stack of opened folders: the last entry is the current parent, and an empty stack means the
     * root of the chosen drive.
     */
    private var folders by mutableStateOf(emptyList<DriveFileRow>())
    var files by mutableStateOf(emptyList<DriveFileRow>())
        private set
    /**
     * Null both before the first page arrives and after the last page, so hasMore is false in
     * either case.
     */
    private var nextPageToken by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    /**
     * With no folder opened and the shared drive selected, the title is "X-Brain Drive".
     */
    val folderName: String get() = folders.lastOrNull()?.name ?: if (personal) "My Drive" else "X-Brain Drive"
    val canGoUp: Boolean get() = folders.isNotEmpty()
    val hasMore: Boolean get() = nextPageToken != null

    /**
     * The single current page request, which refresh cancels. It stays null until the first
     * loadPage, and the init collector relies on that to spot its first emission.
     */
    private var load: Job? = null

    init {
        // Only the hub sign-in id and the Drive credential id are compared, so other preference
        // changes never reload. A change in the Drive id alone still resets the folder stack and
        // refreshes.
        viewModelScope.launch {
            preferences.preferences
                .map { it.hubUserTokenCredentialId to (it.googleDriveRefreshTokenCredentialId ?: it.googleDriveTokenCredentialId) }
                .distinctUntilChanged()
                .collect { (signInId, _) ->
                    val newState = signInId != null
                    // The shared drive is the default source; the personal Drive is used while signed out of the hub.
                    // The source is only reset when the sign-in state changes or before the first load.
                    if (newState != hubSignedIn || load == null) personal = !newState
                    hubSignedIn = newState
                    folders = emptyList()
                    refresh()
                }
        }
    }

    fun selectSource(personal: Boolean) {
        // Choosing the already selected source returns early, keeping the folder stack and the
        // loaded rows.
        if (this.personal == personal) return
        this.personal = personal
        folders = emptyList()
        refresh()
    }

    fun openFolder(file: DriveFileRow) {
        folders = folders + file
        refresh()
    }

    fun goRoot() {
        folders = emptyList()
        refresh()
    }

    fun goUp() {
        folders = folders.dropLast(1)
        refresh()
    }

    fun showMessage(text: String) {
        message = text
    }

    fun refresh() {
        // Cancelling before clearing stops a late page from the previous folder or source from
        // merging into the new listing.
        load?.cancel()
        files = emptyList()
        nextPageToken = null
        loadPage(null)
    }

    fun loadMore() {
        // The loading check stops a second request for the same page while one is still running.
        val token = nextPageToken ?: return
        if (!loading) loadPage(token)
    }

    // Loads one page of the current folder, either from the user's own Drive or from the shared
    // hub drive depending on the selected source, and merges it into the rows already shown.
    private fun loadPage(pageToken: String?) {
        // Source and parent are captured before launching, so the request matches the state at
        // call time even if the user navigates meanwhile.
        val usePersonal = personal
        val parent = folders.lastOrNull()?.id
        message = null
        loading = true
        load = viewModelScope.launch {
            val result: VmResult<Pair<List<DriveFileRow>, String?>> = if (usePersonal) {
                // A token failure is passed through as the result and is reported in message like
                // a listing failure.
                when (val tokenResult = tokens.accessToken()) {
                    is VmResult.Failure -> tokenResult
                    is VmResult.Success -> drive.listFolderPage(tokenResult.value, parent, pageToken).map {
                        it.files.map { file -> DriveFileRow(file.id, file.name, file.isFolder) } to
                            // A blank token or a repeat of the current one ends the listing.
                            it.nextPageToken?.takeIf { token -> token.isNotBlank() && token != pageToken }
                    }
                }
            } else {
                hub.listSharedDriveFiles(parent, pageToken).map {
                    it.files.map { file -> DriveFileRow(file.id, file.name, file.isFolder) } to it.nextPageToken
                }
            }
            // Throws if refresh cancelled this job, so a superseded result never touches files,
            // nextPageToken or loading.
            ensureActive()
            when (result) {
                is VmResult.Success -> {
                    val (rows, next) = result.value
                    // A file may appear on more than one page; distinctBy keeps its first occurrence.
                    files = (files + rows)
                        .distinctBy { it.id }
                        .sortedWith(compareByDescending<DriveFileRow> { it.folder }.thenBy { it.name.lowercase() })
                    nextPageToken = next
                }
                is VmResult.Failure -> message = result.error.summary
            }
            // Cleared after both success and failure, which lets loadMore run again.
            loading = false
        }
    }
}
