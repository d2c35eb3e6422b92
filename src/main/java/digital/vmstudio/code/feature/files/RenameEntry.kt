/*
 * Checks a user-typed new name and, if it passes, asks the remote file system to move the entry to
 * that name under the given folder path.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.model.RemoteFileEntry
import digital.vmstudio.code.core.sftp.model.RemotePath

/** Renames [entry] in its current folder. */
internal suspend fun FilesViewModel.renameEntry(
    entry: RemoteFileEntry,
    newName: String,
    server: String,
    path: String,
): VmResult<Unit> {
    // Surrounding spaces are dropped first, so " a.txt " becomes "a.txt". Blank names, dot entries
    // and names with either slash are refused before any remote call.
    val name = newName.trim()
    if (name.isBlank() || name == "." || name == ".." ||
        '/' in name || '\\' in name
    ) {
        return VmResult.Failure(VmError.Validation("Invalid file name", reason = newName))
    }
    val target = RemotePath.join(path, name)
    return remoteFileSystem.rename(server, entry.path, target)
}
