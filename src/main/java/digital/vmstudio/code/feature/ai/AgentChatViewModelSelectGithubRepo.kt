/*
 * Opens a GitHub repository as a chat project under a virtual path, reusing any stored project at
 * that path before creating a new one.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.git.GitHubRepository
import kotlinx.coroutines.flow.first

internal suspend fun AgentChatViewModel.selectGithubRepo(repo: GitHubRepository) {
    // Example: fullName owner/app gives /github/owner/app.
    val virtualPath = "/github/${repo.fullName}"
    // Only remotePath is compared, so a project at this path is reused whatever its serverId;
    // first() reads a single snapshot of the list.
    val existing = projectRepository.observeAll().first().find { it.remotePath == virtualPath }
    if (existing != null) {
        selectProject(existing)
        return
    }
    when (val result = projectRepository.create(
        name = repo.fullName,
        serverId = null,
        remotePath = virtualPath,
        branch = repo.defaultBranch,
    )) {
        is VmResult.Success -> {
            // If the new id cannot be read back, nothing is selected.
            val proj = projectRepository.get(result.value)
            if (proj != null) selectProject(proj)
        }
        is VmResult.Failure -> setWorkingDirectory(virtualPath)
    }
}
