/*
 * Opens a device folder, given by URI, as a chat project stored under the server id "local". A
 * matching project is reused before a new one is created, and creation errors go to the UI state.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal suspend fun AgentChatViewModel.selectLocalFolder(folderName: String, folderUri: String) {
    // A blank or whitespace-only folder name falls back to the default label.
    val resolvedName = folderName.ifBlank { "Local workspace" }
    // Both serverId and URI must match.
    val existing = projectRepository.observeAll().first().find {
        it.serverId == RemoteFileSystem.LOCAL_SERVER_ID && it.remotePath == folderUri
    }
    if (existing != null) {
        selectProject(existing)
        return
    }
    // If a created project cannot be read back, the selection stays unchanged.
    when (
        val result = projectRepository.create(
            name = resolvedName,
            serverId = RemoteFileSystem.LOCAL_SERVER_ID,
            remotePath = folderUri,
            branch = null,
        )
    ) {
        is VmResult.Success -> projectRepository.get(result.value)?.let { selectProject(it) }
        is VmResult.Failure -> _uiState.update { it.copy(error = result.error) }
    }
}
