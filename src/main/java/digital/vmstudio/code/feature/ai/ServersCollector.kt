/*
 * Rebuilds the chat's server picker options whenever the saved server list changes.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ssh.model.Server
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ServersCollector(private val viewModel: AgentChatViewModel) : FlowCollector<List<Server>> {
    override suspend fun emit(value: List<Server>) {
        viewModel._uiState.update {
            // The fixed "local" phone entry always comes first, followed by one option per emitted
            // server in order, so an empty list still leaves the phone option.
            it.copy(
                availableServers = listOf(
                    ChatServerOption(
                        id = RemoteFileSystem.LOCAL_SERVER_ID,
                        name = "This Phone",
                        target = "Local storage",
                    ),
                ) + value.map { server -> ChatServerOption(server.id, server.name, server.displayTarget, server.host) },
            )
        }
    }
}
