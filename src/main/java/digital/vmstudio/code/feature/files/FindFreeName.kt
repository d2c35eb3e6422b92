/*
 * Picks a name not yet taken in a remote folder by checking each candidate for existence, in
 * order.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.sftp.model.RemotePath

/** First name from [candidateNames] that does not yet exist in [folder]. */
internal suspend fun findFreeName(fs: RemoteFileSystem, server: String, folder: String, name: String): VmResult<String> {
    for (candidate in candidateNames(name)) {
        val probe = RemotePath.join(folder, candidate)
        // A failed existence check ends the search and its error is returned unchanged. The first
        // candidate reported absent is returned.
        when (val exists = fs.exists(server, probe)) {
            is VmResult.Failure -> return VmResult.Failure(exists.error)
            is VmResult.Success -> {
                if (!exists.value) return VmResult.Success(candidate)
            }
        }
    }
    // Reached only when every candidate already exists.
    return VmResult.Failure(VmError.FileSystem("Could not find a free name for $name", path = folder))
}
