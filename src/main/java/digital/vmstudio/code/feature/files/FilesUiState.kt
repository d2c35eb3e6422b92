/*
 * What the file manager screen draws: the open server and folder with its entries and selection,
 * the server choices, the running transfer, the open dialog (pendingAction) with a file's preview,
 * and errors and messages.
 */
package digital.vmstudio.code.feature.files

import androidx.compose.ui.graphics.ImageBitmap
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.sftp.fs.TransferProgress
import digital.vmstudio.code.core.sftp.model.RemoteFileEntry

internal data class FilesUiState(
    val serverId: String = "",
    val path: String = "",
    val entries: List<RemoteFileEntry> = emptyList(),
    val selectedPaths: Set<String> = emptySet(),
    val isLoading: Boolean = false,
    val error: VmError? = null,
    /** The home folder could not be found, so "/" was opened instead. */
    val pathLookupError: VmError? = null,
    val servers: List<ServerOption> = emptyList(),
    val isLoadingServers: Boolean = true,
    val preview: PreviewContent? = null,
    val pendingAction: FileAction? = null,
    val transfer: TransferStatus? = null,
    val message: String? = null,
)

/** A server the file manager can open; "local" is this device's storage. */
data class ServerOption(val id: String, val name: String, val detail: String, val lastConnectedAtMillis: Long)

data class TransferStatus(val label: String, val progress: TransferProgress? = null)

enum class PreviewKind { TEXT, IMAGE }

sealed interface PreviewContent {
    data class Loading(val progress: TransferProgress? = null) : PreviewContent
    data class Text(val text: String) : PreviewContent
    data class Image(val bitmap: ImageBitmap) : PreviewContent
    data class Failed(val error: VmError) : PreviewContent
}
