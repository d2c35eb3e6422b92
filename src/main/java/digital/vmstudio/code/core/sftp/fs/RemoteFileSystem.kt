/*
 * Defines the file operations the app runs against a server picked by id: path resolution,
 * listing, stat, text read and write, create, rename, delete, permissions and streamed transfers.
 * One-shot calls suspend and wrap outcomes in VmResult, while download and upload return Flows of
 * TransferEvent. The companion supplies the local server id, the default text-read cap and
 * isLocalServer, which decides which ids count as local.
 */
package digital.vmstudio.code.core.sftp.fs

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.model.RemoteFileEntry
import digital.vmstudio.code.core.sftp.model.RemoteListingOptions
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Remote filesystem abstraction.
 *
 * Suspending operations return [VmResult].
 */
interface RemoteFileSystem {
    /** Canonicalize [path] to a normalised absolute path on the remote. */
    suspend fun canonicalize(serverId: String, path: String): VmResult<String>

    suspend fun list(
        serverId: String,
        path: String,
        options: RemoteListingOptions = RemoteListingOptions(),
    ): VmResult<List<RemoteFileEntry>>

    /**
     * The nullable entry lets a missing path be a successful null rather than a failure.
     */
    suspend fun stat(serverId: String, path: String): VmResult<RemoteFileEntry?>

    /** The remote's home directory. */
    suspend fun homeDirectory(serverId: String): VmResult<String>

    /**
     * maxBytes defaults to DEFAULT_MAX_TEXT_BYTES, 8388608 bytes.
     */
    suspend fun readText(
        serverId: String,
        path: String,
        maxBytes: Long = DEFAULT_MAX_TEXT_BYTES,
    ): VmResult<String>

    suspend fun writeText(serverId: String, path: String, content: String): VmResult<Unit>

    suspend fun createFile(serverId: String, path: String): VmResult<Unit>

    suspend fun createDirectory(serverId: String, path: String): VmResult<Unit>

    suspend fun rename(serverId: String, from: String, to: String): VmResult<Unit>

    /**
     * recursive defaults to false, so callers must opt in to deleting a directory's contents.
     */
    suspend fun delete(serverId: String, path: String, recursive: Boolean = false): VmResult<Unit>

    suspend fun exists(serverId: String, path: String): VmResult<Boolean>

    suspend fun setPermissions(serverId: String, path: String, permissions: UInt): VmResult<Unit>

    /**
     * Stream a download to [destination], emitting [TransferEvent] progress.
     */
    fun download(
        serverId: String,
        remotePath: String,
        destination: File,
        resume: Boolean = true,
    ): Flow<TransferEvent>

    fun upload(
        serverId: String,
        source: File,
        remotePath: String,
        resume: Boolean = true,
    ): Flow<TransferEvent>

    /**
     * The default body does nothing, so implementations without a cache need not override it.
     */
    fun invalidateCache(serverId: String? = null) {}

    companion object {
        /** Server id of the local device. */
        const val LOCAL_SERVER_ID = "local"

        /** Default cap for text reads, 8 MiB. */
        const val DEFAULT_MAX_TEXT_BYTES: Long = 8L * 1024L * 1024L

        /**
         * True for null, blank and the ids "local", "device", "github", "vmhub" and "drive";
         * matching is case-sensitive, so "Local" is false, and isBlank is reached only once null
         * has been ruled out.
         */
        fun isLocalServer(serverId: String?): Boolean =
            serverId == null || serverId == LOCAL_SERVER_ID || serverId == "device" || serverId == "github" || serverId == "vmhub" || serverId == "drive" || serverId.isBlank()
    }
}
