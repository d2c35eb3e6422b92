/*
 * Hands removal of a local file to the view model's transfers.
 */
package digital.vmstudio.code.feature.files

import java.io.File

/** Discards a local file through [FileTransfers]. */
internal suspend fun FilesViewModel.discardLocalFile(local: File) {
    transfers.discard(local)
}
