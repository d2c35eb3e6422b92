/*
 * Checks the name given at construction and creates that directory under the given path on the
 * remote file system.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.model.RemotePath
import kotlin.Unit

internal class DirectoryCreator(
    private val name: String,
    private val viewModel: FilesViewModel,
) {
    suspend operator fun invoke(server: String, path: String): VmResult<Unit> {
        val clean = name.trim()
        // Blank names, ".", ".." and names with either slash are refused, so the result is always
        // one direct child of path; " logs " is created as "logs", while "a/b" fails.
        if (clean.isBlank() || clean == "." || clean == ".." || clean.contains('/') || clean.contains('\\')) {
            return VmResult.Failure(VmError.Validation("Invalid directory name", reason = name))
        }
        return viewModel.remoteFileSystem.createDirectory(server, RemotePath.join(path, clean))
    }
}
