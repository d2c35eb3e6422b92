/*
 * Copies GitHub connection status, username, repositories and errors into the chat UI state on
 * each auth update.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.git.GitHubAuthState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GitHubAuthCollector(private val viewModel: AgentChatViewModel) : FlowCollector<GitHubAuthState> {
    override suspend fun emit(value: GitHubAuthState) {
        // A null error keeps the earlier error rather than clearing it.
        viewModel._uiState.update { state ->
            state.copy(
                githubRepositories = when {
                    // A non-empty emitted list wins and a disconnected state clears it. Otherwise
                    // the previous list stays, so a connected update without repositories keeps
                    // them.
                    value.repositories.isNotEmpty() -> value.repositories
                    value.isConnected.not() -> emptyList()
                    else -> state.githubRepositories
                },
                isGithubConnected = value.isConnected,
                isAuthenticatingGithub = value.isAuthenticating,
                githubUsername = value.username,
                githubError = value.error ?: state.githubError,
            )
        }
    }
}
