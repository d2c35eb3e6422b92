/*
 * Creates a project on a chosen server and selects it. The server is resolved first. A path is
 * then built: a real directory on the device for the local server, or a home-relative path
 * otherwise. The repository result either selects the stored project or puts an error in the UI
 * state.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem

import java.io.File

import kotlinx.coroutines.flow.update

/** Quick-creates a project named [name] and selects it. */
internal open class QuickCreateProject(
    private val isLocal: Boolean,
    private val serverId: String?,
    private val viewModel: AgentChatViewModel,
    private val name: String,
) {
    open suspend operator fun invoke() {
        // Without an explicit server, the first non-local server is used; "local" is the fallback.
        val server = if (isLocal) {
            RemoteFileSystem.LOCAL_SERVER_ID
        } else {
            serverId ?: viewModel._uiState.value.availableServers.firstOrNull { !RemoteFileSystem.isLocalServer(it.id) }?.id
                ?: RemoteFileSystem.LOCAL_SERVER_ID
        }
        val rawPath = if (RemoteFileSystem.isLocalServer(server)) {
            // Falls back to internal storage when no external files directory is available.
            val base = viewModel.context.getExternalFilesDir(null) ?: viewModel.context.filesDir
            File(base, "projects").apply { mkdirs() }.let { dir ->
                File(dir, name).apply { mkdirs() }.absolutePath
            }
        } else {
            "~/projects/$name"
        }
        // A successful create whose id no longer resolves selects nothing.
        when (val created = viewModel.projectRepository.create(name, server, rawPath)) {
            is VmResult.Success -> viewModel.projectRepository.get(created.value)?.let(viewModel::selectProject)
            is VmResult.Failure -> viewModel._uiState.update { it.copy(error = created.error) }
        }
    }
}
