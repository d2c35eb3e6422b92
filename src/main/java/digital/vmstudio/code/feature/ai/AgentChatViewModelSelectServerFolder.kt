/*
 * Turns a server path into a chat project named after its last path segment. A project with the
 * same serverId and path is reused; otherwise a new one is created. If the created project cannot
 * be read back, the server working directory is set directly, and creation errors go to the UI
 * state.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.result.VmResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Select a server folder to use as the AI chat working directory.
 * Finds or creates a project for this server+path.
 */
internal suspend fun AgentChatViewModel.selectServerFolder(serverId: String, path: String) {
    // Example: /srv/app/ becomes app, and / trims to empty and takes the default name.
    val name = path.trimEnd('/')
        .substringAfterLast('/')
        .ifBlank { "VPS workspace" }
    // The path is compared untrimmed, so /srv/app and /srv/app/ are separate projects.
    val existing = projectRepository.observeAll().first().find {
        it.serverId == serverId && it.remotePath == path
    }
    if (existing != null) {
        selectProject(existing)
        return
    }
    when (
        val result = projectRepository.create(
            name = name,
            serverId = serverId,
            remotePath = path,
            branch = null,
        )
    ) {
        is VmResult.Success -> {
            // Unlike the local and GitHub selectors, a missing read-back still sets the directory.
            val project = projectRepository.get(result.value)
            if (project != null) selectProject(project)
            else setServerWorkingDirectory(serverId, path)
        }
        is VmResult.Failure -> _uiState.update { it.copy(error = result.error) }
    }
}
