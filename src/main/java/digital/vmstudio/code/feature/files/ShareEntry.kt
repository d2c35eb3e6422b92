/*
 * Downloads a remote entry while publishing progress as the transfer status. It then sends the
 * downloaded value to the share channel, or stores the error in UI state.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.model.RemoteFileEntry
import kotlinx.coroutines.flow.update

/** Downloads [entry], then sends the result to the share channel. */
internal suspend fun FilesViewModel.shareEntry(entry: RemoteFileEntry, server: String) {
    try {
        val label = "Downloading ${entry.name}"
        setTransfer(TransferStatus(label = label))
        val result =
            transfers.download(server, entry) { progress ->
                setTransfer(TransferStatus(label = label, progress = progress))
            }
        when (result) {
            is VmResult.Success -> shareChannel.send(result.value)
            is VmResult.Failure -> _uiState.update { it.copy(error = result.error) }
        }
    } finally {
        setTransfer(null)
        activeTransferJob = null
    }
}
