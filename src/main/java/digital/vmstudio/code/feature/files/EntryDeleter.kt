/*
 * Deletes a batch of entries on one server one at a time, and a failure does not stop the loop. It
 * records the deleted paths and the failed names, then writes one error and a reduced selection to
 * the UI state and refreshes the listing.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.model.RemoteFileEntry
import kotlinx.coroutines.flow.update
import kotlin.Unit

internal class EntryDeleter(
    private val entries: List<RemoteFileEntry>,
    private val viewModel: FilesViewModel,
    private val server: String,
) {
    suspend fun run() {
        var firstError: VmError? = null
        val deletedPaths = mutableSetOf<String>()
        val failedNames = mutableListOf<String>()
        for (entry in entries) {
            // The entry's isDirectory flag is passed along with its path.
            when (val result = viewModel.remoteFileSystem.delete(server, entry.path, entry.isDirectory)) {
                is VmResult.Success -> deletedPaths += entry.path
                is VmResult.Failure -> {
                    failedNames += entry.name
                    if (firstError == null) firstError = result.error
                }
            }
        }
        // Several failures are summarised in one error; a single failure keeps its own error.
        val error = when {
            // For example, failures on "a" and "b" give "Could not delete: a, b", tied to the
            // current listing path.
            failedNames.size > 1 -> VmError.FileSystem(
                "Failed to delete ${failedNames.size} items",
                "Could not delete: ${failedNames.joinToString(", ")}",
                path = viewModel._uiState.value.path,
            )
            else -> firstError
        }
        // Only deleted paths leave the selection, so entries that failed stay selected.
        viewModel._uiState.update { current ->
            current.copy(
                selectedPaths = current.selectedPaths - deletedPaths,
                error = error,
            )
        }
        // keepError is true whenever an error was just set.
        viewModel.refresh(keepError = error != null)
    }
}
