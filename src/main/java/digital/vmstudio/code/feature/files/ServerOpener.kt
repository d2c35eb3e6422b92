/*
 * Chooses the first directory to show for a newly opened server: the requested start path if there
 * is one, otherwise the server's home directory, otherwise "/". None of these navigations is saved
 * to history.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.common.result.VmResult
import kotlinx.coroutines.flow.update
import kotlin.Unit

internal class ServerOpener(
    private val startPath: String?,
    private val viewModel: FilesViewModel,
    private val id: String,
) {
    suspend fun run() {
        if (startPath != null) {
            viewModel.navigateTo(startPath, saveHistory = false)
            return
        }
        when (val home = viewModel.remoteFileSystem.homeDirectory(id)) {
            is VmResult.Success -> viewModel.navigateTo(home.value, saveHistory = false)
            is VmResult.Failure -> {
                viewModel.navigateTo("/", saveHistory = false)
                // With the "/" fallback, the home lookup error goes into pathLookupError rather
                // than the general error field.
                viewModel._uiState.update { current -> current.copy(pathLookupError = home.error) }
            }
        }
    }
}
