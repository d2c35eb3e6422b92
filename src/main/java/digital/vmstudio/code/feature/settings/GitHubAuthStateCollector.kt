/*
 * Copies each emitted GitHub auth state into the settings model's UI state, keeping earlier values
 * wherever the new state carries none.
 */
package digital.vmstudio.code.feature.settings

import digital.vmstudio.code.core.git.GitHubAuthState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GitHubAuthStateCollector(
    private val model: GitHubSettingsViewModel,
) : FlowCollector<GitHubAuthState> {
    override suspend fun emit(value: GitHubAuthState) {
        model._uiState.update {
            // A null username or error keeps the old one. An empty repository list keeps the old
            // list only while connected, and a chosen repository persists until disconnect.
            it.copy(
                hasToken = value.isConnected,
                username = value.username ?: it.username,
                error = value.error?.summary ?: it.error,
                repositories = value.repositories.ifEmpty { if (value.isConnected) it.repositories else emptyList() },
                deviceAuth = value.pendingDeviceAuth,
                isPollingDeviceAuth = value.isAuthenticating,
                selectedRepo = if (value.isConnected) {
                    it.selectedRepo ?: value.repositories.firstOrNull()
                } else null,
            )
        }
    }
}
