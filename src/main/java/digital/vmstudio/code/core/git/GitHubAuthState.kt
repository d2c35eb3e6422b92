/*
 * Immutable snapshot of the GitHub connection: sign-in progress, repository syncing, the signed-in
 * user and repositories, pending device authorization, and feedback.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError

/**
 * Defaults describe a disconnected, idle state with nothing pending.
 */
data class GitHubAuthState(
    val isConnected: Boolean = false,
    val isAuthenticating: Boolean = false,
    val isSyncingRepos: Boolean = false,
    val username: String? = null,
    val repositories: List<GitHubRepository> = emptyList(),
    val pendingDeviceAuth: GitHubDeviceAuth? = null,
    val statusMessage: String? = null,
    val error: VmError? = null
)
