/*
 * Backs the file manager. It opens the server of the "serverId" route argument (else the one the
 * selection resolver picks, else this device) at the "path" argument or the home folder, lists
 * folders, keeps a back history, and runs the file actions through the helpers of this package:
 * create a file or folder, rename, delete, preview, download, share (the downloaded file goes out
 * through shareChannel) and upload (a picked document, staged in the cache and discarded after,
 * under a name not yet taken in the folder).
 */
package digital.vmstudio.code.feature.files

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.sftp.model.RemoteFileEntry
import digital.vmstudio.code.core.sftp.model.RemotePath
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * serverId and the current folder path are read when each action starts and passed along, so a
 * listing or mutation keeps working on the server and folder it began with even if the user
 * switches meanwhile. The helpers of this package reach this state through the internal members.
 */
@HiltViewModel
class FilesViewModel @Inject constructor(
    internal val remoteFileSystem: RemoteFileSystem,
    internal val transfers: FileTransfers,
    serverRepository: ServerRepository,
    internal val serverSelectionResolver: ServerSelectionResolver,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    internal val _uiState = MutableStateFlow(FilesUiState())
    internal val uiState: StateFlow<FilesUiState> = _uiState.asStateFlow()
    /**
     * Copied into uiState.serverId by openServer; an empty value means no server is open yet, and
     * refresh() then does nothing.
     */
    internal var serverId: String = ""
    /**
     * A buffered channel, so a share sent while the screen is not collecting waits for the next
     * collector.
     */
    internal val shareChannel = Channel<File>(Channel.BUFFERED)
    /** Downloaded files the screen hands to the system share sheet. */
    val shares: Flow<File> = shareChannel.receiveAsFlow()
    /**
     * Only the latest transfer or share is tracked; starting a new one replaces the reference, and
     * cancelTransfer reaches only that one.
     */
    internal var activeTransferJob: Job? = null
    /**
     * refresh() cancels the previous listing, so a slow listing of an earlier folder cannot
     * overwrite the entries of the folder now open.
     */
    private var listJob: Job? = null
    /**
     * Folders to return to with goBack(), newest last; cleared whenever a server opens.
     */
    private val history = ArrayDeque<String>()

    init {
        val startPath = savedStateHandle.get<String>("path")
        // With a serverId argument the server opens at once. The servers flow is still collected
        // for the view model's lifetime, with startPath handed to ServersCollector.
        savedStateHandle.get<String>("serverId")?.let { openServer(it, startPath) }
        viewModelScope.launch { serverRepository.getServers().collect(ServersCollector(this@FilesViewModel, startPath)) }
    }

    internal fun openServer(id: String, startPath: String?) {
        serverId = id
        history.clear()
        // The whole state is replaced, keeping only the server list fields, so the old folder,
        // selection, dialog, preview, transfer status and errors are dropped.
        _uiState.update { FilesUiState(serverId = id, servers = it.servers, isLoadingServers = it.isLoadingServers, isLoading = true) }
        viewModelScope.launch { ServerOpener(startPath, this@FilesViewModel, id).run() }
    }

    internal fun navigateTo(path: String, saveHistory: Boolean) {
        val current = _uiState.value.path
        // For example, at /home/a, opening /home/a/b pushes /home/a. goBack passes
        // saveHistory=false, so going back does not push the folder it leaves.
        if (saveHistory && current.isNotEmpty() && current != path) history.addLast(current)
        // Entries and selection are emptied before listing, so the old folder's rows never show
        // under the new path.
        _uiState.update { it.copy(path = path, selectedPaths = emptySet(), entries = emptyList()) }
        refresh()
    }

    internal fun refresh(keepError: Boolean = false) {
        val server = serverId
        val path = _uiState.value.path
        // Nothing is listed until both a server and a path are set.
        if (server.isEmpty() || path.isEmpty()) return
        listJob?.cancel()
        // keepError lets a caller keep an earlier error on screen while the folder lists again.
        _uiState.update { it.copy(isLoading = true, error = if (keepError) it.error else null) }
        listJob = viewModelScope.launch {
            // A failed listing also empties the entries, so stale rows are never shown next to the
            // error.
            when (val listed = remoteFileSystem.list(server, path)) {
                is VmResult.Success -> _uiState.update { it.copy(isLoading = false, entries = listed.value) }
                is VmResult.Failure -> _uiState.update { it.copy(isLoading = false, entries = emptyList(), error = listed.error) }
            }
        }
    }

    fun reload() = refresh()

    /** A folder opens; a file opens its details with a preview. */
    fun open(entry: RemoteFileEntry) {
        if (entry.isDirectory) {
            navigateTo(entry.path, saveHistory = true)
        } else {
            showDetails(entry)
        }
    }

    fun goUp() {
        val path = _uiState.value.path
        // Does nothing at "/" or before a path is set. Otherwise the parent is pushed like any
        // other navigation, so back returns to the child folder.
        if (path != "/" && path.isNotEmpty()) navigateTo(RemotePath.join(path, ".."), saveHistory = true)
    }

    /** Goes back to the previous folder; false when there is none. */
    fun goBack(): Boolean {
        // An empty history returns false, which lets the screen leave.
        val previous = history.removeLastOrNull() ?: return false
        navigateTo(previous, saveHistory = false)
        return true
    }

    fun selectServer(id: String) {
        // Picking the server already open keeps the current folder and history.
        if (id != serverId) openServer(id, null)
    }

    fun toggleSelection(entry: RemoteFileEntry) {
        _uiState.update {
            it.copy(selectedPaths = if (entry.path in it.selectedPaths) it.selectedPaths - entry.path else it.selectedPaths + entry.path)
        }
    }

    /**
     * Any change of action, including null, also drops the preview, so a preview never outlives
     * its details dialog.
     */
    internal fun requestAction(action: FileAction?) {
        _uiState.update { it.copy(pendingAction = action, preview = null) }
    }

    fun dismissMessage() {
        _uiState.update { it.copy(error = null, message = null, pathLookupError = null) }
    }

    fun createFile(name: String) = mutate(FileCreator(name, this)::invoke)

    fun createDirectory(name: String) = mutate(DirectoryCreator(name, this)::invoke)

    fun rename(entry: RemoteFileEntry, newName: String) = mutate { server, path -> renameEntry(entry, newName, server, path) }

    /**
     * The server id is captured before launching, so a server switched during the delete does not
     * change which server is used.
     */
    fun delete(entries: List<RemoteFileEntry>) {
        requestAction(null)
        val server = serverId
        viewModelScope.launch { EntryDeleter(entries, this@FilesViewModel, server).run() }
    }

    fun download(entry: RemoteFileEntry) = transfer {
        val label = "Downloading ${entry.name}"
        setTransfer(TransferStatus(label))
        // Each progress callback replaces the status with the same label and the new byte counts.
        when (val result = transfers.download(serverId, entry) { setTransfer(TransferStatus(label, it)) }) {
            is VmResult.Success -> _uiState.update { it.copy(message = "Saved to ${result.value.path}") }
            is VmResult.Failure -> _uiState.update { it.copy(error = result.error) }
        }
    }

    fun share(entry: RemoteFileEntry) {
        requestAction(null)
        val server = serverId
        // Stored as the active transfer so the Cancel button can stop a share while it downloads.
        activeTransferJob = viewModelScope.launch { shareEntry(entry, server) }
    }

    fun upload(uri: Uri) = transfer {
        val server = serverId
        val folder = _uiState.value.path
        // The server and folder were captured before staging, so the upload goes where the user
        // was when picking, even after navigating away.
        val local = when (val staged = transfers.stage(uri)) {
            is VmResult.Success -> staged.value
            is VmResult.Failure -> return@transfer _uiState.update { it.copy(error = staged.error) }
        }
        // finally discards the staged copy on success, failure, an early return or cancellation. A
        // failed stage returns before this point, so there is nothing to discard.
        try {
            val name = when (val free = findFreeName(remoteFileSystem, server, folder, local.name)) {
                is VmResult.Success -> free.value
                is VmResult.Failure -> return@transfer _uiState.update { it.copy(error = free.error) }
            }
            val label = "Uploading $name"
            setTransfer(TransferStatus(label))
            // On success the folder lists again so the new file appears.
            when (val result = transfers.upload(server, local, RemotePath.join(folder, name)) { setTransfer(TransferStatus(label, it)) }) {
                is VmResult.Success -> refresh()
                is VmResult.Failure -> _uiState.update { it.copy(error = result.error) }
            }
        } finally {
            discardLocalFile(local)
        }
    }

    fun cancelTransfer() {
        activeTransferJob?.cancel()
    }

    internal fun setTransfer(status: TransferStatus?) {
        _uiState.update { it.copy(transfer = status) }
    }

    private fun showDetails(entry: RemoteFileEntry) {
        val kind = previewKindOf(entry)
        // The dialog and a Loading preview are set in one update, so the dialog never shows a
        // stale preview. A file with no preview kind gets a null preview.
        _uiState.update { it.copy(pendingAction = FileAction.Details(entry), preview = kind?.let { PreviewContent.Loading() }) }
        if (kind != null) {
            val server = serverId
            viewModelScope.launch { showFileContent(server, entry, kind) }
        }
    }

    private fun mutate(block: suspend (String, String) -> VmResult<Unit>) {
        requestAction(null)
        _uiState.update { it.copy(isLoading = true) }
        // The server and path are read now, before the coroutine runs, so the mutation applies to
        // the folder the dialog was opened in.
        viewModelScope.launch { MutationRunner(block, serverId, _uiState.value.path, this@FilesViewModel).run() }
    }

    private fun transfer(block: suspend () -> Unit) {
        requestAction(null)
        // Starting lazily lets activeTransferJob be assigned before the block runs. The identity
        // check in finally then clears the status only if this job is still the current one, so an
        // older transfer that ends late does not wipe a newer one's status.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } finally {
                if (activeTransferJob === coroutineContext[Job]) {
                    setTransfer(null)
                    activeTransferJob = null
                }
            }
        }
        activeTransferJob = job
        job.start()
    }

    private fun previewKindOf(entry: RemoteFileEntry): PreviewKind? = when {
        // The extension is compared in lower case, so "Photo.JPG" previews as an image whatever
        // its size. A name with no dot has an empty extension and falls through to the size test.
        entry.name.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS -> PreviewKind.IMAGE
        // Other files up to 256 KiB preview as text; a 300 KiB log gets no preview.
        entry.sizeBytes <= TEXT_PREVIEW_MAX_BYTES -> PreviewKind.TEXT
        else -> null
    }

    private companion object {
        val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
        const val TEXT_PREVIEW_MAX_BYTES = 256L * 1024
    }
}

/** [name] itself, then "name (1).ext", "name (2).ext" and so on up to 99. */
internal fun candidateNames(name: String): Iterable<String> {
    // Only a dot after the first character splits the name. "notes.txt" gives "notes (1).txt",
    // ".bashrc" gives ".bashrc (1)", and "a.tar.gz" gives "a.tar (1).gz".
    val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
    val base = name.substring(0, dot)
    val extension = name.substring(dot)
    // 100 candidates in all: the name itself, then suffixes 1 to 99 in order.
    return listOf(name) + (1..99).map { "$base ($it)$extension" }
}
