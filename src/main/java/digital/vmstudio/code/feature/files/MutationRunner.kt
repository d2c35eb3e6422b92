/*
 * Runs a create-style action for a server and path and routes its outcome. A failure clears
 * isLoading and shows the error in the UI state, and a success reloads the listing through
 * refresh.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.common.result.VmResult
import kotlinx.coroutines.flow.update
import kotlin.Unit

internal class MutationRunner(
    private val block: suspend (String, String) -> VmResult<Unit>,
    private val server: String,
    private val path: String,
    private val viewModel: FilesViewModel,
) {
    suspend fun run() {
        when (val result = block(server, path)) {
            is VmResult.Failure -> {
                viewModel._uiState.update { current -> current.copy(isLoading = false, error = result.error) }
            }
            is VmResult.Success -> viewModel.refresh()
        }
    }
}
