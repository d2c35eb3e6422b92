/*
 * A zero-argument callback that first dismisses the current view, then opens a codespace for its
 * repository.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.git.GitHubRepository

private class RepoOpenCodespaceAction(
    private val onDismiss: () -> Unit,
    private val onOpenCodespace: (GitHubRepository) -> Unit,
    private val repo: GitHubRepository,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onOpenCodespace(repo)
    }
}
