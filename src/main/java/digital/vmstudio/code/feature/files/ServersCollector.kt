/*
 * Turns each emitted list of saved servers into picker options, always putting a fixed
 * local-storage entry first, and publishes them to the view model's UI state. While no server is
 * open yet, it also picks one through the selection resolver and opens it at the start path.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.ssh.model.Server
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ServersCollector(
    private val viewModel: FilesViewModel,
    private val startPath: String?,
) : FlowCollector<List<Server>> {
    override suspend fun emit(value: List<Server>) {
        val options = listOf(ServerOption("local", "This Device (Local Storage)", "Local Storage", 0L)) +
            value.map { server ->
                ServerOption(
                    id = server.id,
                    name = server.name.ifBlank { server.displayTarget },
                    detail = server.displayTarget,
                    lastConnectedAtMillis = server.lastConnectedAtMillis,
                )
            }
        viewModel._uiState.update { it.copy(servers = options, isLoadingServers = false) }
        // This runs only while serverId is empty, so later emissions never switch away from an
        // open server; if the resolver returns no server, "local" is opened.
        if (viewModel.serverId.isEmpty()) {
            val fallbackId = viewModel.serverSelectionResolver.select(
                servers = value,
                path = startPath,
            ).server?.id ?: "local"
            viewModel.openServer(fallbackId, startPath)
        }
    }
}
