/*
 * Checks the name given at construction and creates that empty file under the given path on the
 * remote file system.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.model.RemotePath
import kotlin.Unit

internal class FileCreator(
    private val name: String,
    private val viewModel: FilesViewModel,
) {
    suspend operator fun invoke(server: String, path: String): VmResult<Unit> {
        val clean = name.trim()
        // The name is trimmed first, then blank, ".", ".." and any slash or backslash are refused;
        // the error reports the untrimmed name.
        if (clean.isBlank() || clean == "." || clean == ".." || clean.contains('/') || clean.contains('\\')) {
            return VmResult.Failure(VmError.Validation("Invalid file name", reason = name))
        }
        return viewModel.remoteFileSystem.createFile(server, RemotePath.join(path, clean))
    }
}
