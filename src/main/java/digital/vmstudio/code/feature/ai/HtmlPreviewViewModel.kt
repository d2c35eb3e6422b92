/*
 * Drives an HTML preview screen that either shows a file read as text through RemoteFileSystem or
 * points at a URL on the server's host. init must run first: it stores the server id, looks up the
 * host (falling back to "localhost" when the lookup fails), then picks file mode for .html/.htm
 * paths and port 3000 for anything else. All screen state lives in one HtmlPreviewUiState flow
 * that every action replaces with an updated copy.
 */
package digital.vmstudio.code.feature.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HtmlPreviewViewModel @Inject constructor(
    private val remoteFileSystem: RemoteFileSystem,
    private val serverRepository: ServerRepository
) : ViewModel() {

    private val _state = MutableStateFlow(HtmlPreviewUiState())
    val state = _state.asStateFlow()

    /**
     * Stays blank until init runs, so any earlier loadStaticFile call reads from "local".
     */
    private var currentServerId: String = ""

    fun init(serverId: String, initialPath: String) {
        currentServerId = serverId
        viewModelScope.launch {
            val server = serverRepository.get(serverId)
            // A failed lookup still gives a usable URL, pointed at localhost.
            val host = if (server is VmResult.Success) server.value.host else "localhost"
            _state.update { it.copy(path = initialPath, liveUrl = "http://$host:3000", serverHost = host) }
            
            // Auto-detect mode
            if (initialPath.endsWith(".html", ignoreCase = true) || initialPath.endsWith(".htm", ignoreCase = true)) {
                loadStaticFile(initialPath)
            } else {
                selectPort(3000)
            }
        }
    }

    fun loadStaticFile(path: String) {
        // Mode and the loading flag are set before the read starts, so the UI shows loading at
        // once while the old content stays visible.
        _state.update { it.copy(mode = PreviewMode.FILE, path = path, isLoading = true, error = null) }
        
        // Hub paths, or no known server, are read from the local file system.
        val effectiveServerId = if (path.startsWith("/vmhub/") || currentServerId.isBlank()) {
            RemoteFileSystem.LOCAL_SERVER_ID
        } else {
            currentServerId
        }

        viewModelScope.launch {
            // Read as text for HTML/Code files
            val result = remoteFileSystem.readText(effectiveServerId, path)
            when (result) {
                is VmResult.Success -> {
                    _state.update { it.copy(isLoading = false, htmlContent = result.value) }
                }
                is VmResult.Failure -> {
                    // Only the error is set here, so content from a previous successful load stays
                    // in state.
                    _state.update { it.copy(isLoading = false, error = result.error) }
                }
            }
        }
    }

    fun selectPort(port: Int) {
        val url = "http://${_state.value.serverHost}:$port"
        _state.update { it.copy(mode = PreviewMode.PORT, liveUrl = url, selectedPort = port, isLoading = false, error = null) }
    }

    fun updateCustomUrl(url: String) {
        val formattedUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) "http://$url" else url
        _state.update { it.copy(mode = PreviewMode.PORT, liveUrl = formattedUrl) }
    }

    fun toggleMobileView() {
        _state.update { it.copy(isMobileView = !it.isMobileView) }
    }

    fun refresh() {
        val current = _state.value
        // In PORT mode there is nothing to reread here, so refresh does nothing.
        if (current.mode == PreviewMode.FILE && current.path.isNotBlank()) {
            loadStaticFile(current.path)
        }
    }
}
