/*
 * Loads preview content for an entry as text or as an image. Image download progress is fed into a
 * Loading preview.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.sftp.model.RemoteFileEntry
import kotlinx.coroutines.flow.update

/** Downloads a text/image entry and turns it into [PreviewContent]. */
internal suspend fun FilesViewModel.showFileContent(server: String, entry: RemoteFileEntry, kind: PreviewKind) {
    val preview = if (kind == PreviewKind.TEXT) {
        transfers.loadText(server, entry)
    } else {
        transfers.loadImage(server, entry) { progress ->
            _uiState.update { state ->
                if (state.preview is PreviewContent.Loading) {
                    state.copy(preview = PreviewContent.Loading(progress))
                } else state
            }
        }
    }
    // Only land the result if the details sheet is still open on this entry.
    _uiState.update { state ->
        val details = state.pendingAction as? FileAction.Details
        // A null pendingAction, or any action other than Details, fails this check and the loaded
        // preview is dropped.
        if (details?.entry == entry) state.copy(preview = preview) else state
    }
}
