/*
 * RemoteFileSystem over SFTP on each server's SSH session. Local ids (RemoteFileSystem.isLocalServer)
 * go to LocalFileSystemDelegate instead. Text reads are served from the PhoneShadowCache while the
 * remote mtime and size still match, and every write, rename or delete drops the cached copy.
 * Transfers resume from a partial copy when asked to and report progress as TransferEvents.
 */
package digital.vmstudio.code.core.sftp.fs

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.model.RemoteFileEntry
import digital.vmstudio.code.core.sftp.model.RemoteFileType
import digital.vmstudio.code.core.sftp.model.RemoteListingOptions
import digital.vmstudio.code.core.sftp.model.RemotePath
import digital.vmstudio.code.core.sftp.model.RemotePermissions
import digital.vmstudio.code.core.sftp.model.sortedFor
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.EnumSet
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import net.schmizz.sshj.sftp.FileAttributes
import net.schmizz.sshj.sftp.FileMode
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.SFTPClient

@Singleton
class SftpRemoteFileSystem @Inject constructor(
    private val connectionManager: SshConnectionManager,
    @ApplicationContext context: Context,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
    private val shadowCache: PhoneShadowCache,
) : RemoteFileSystem {
    private val local = LocalFileSystemDelegate(context, ioDispatcher)

    override suspend fun canonicalize(serverId: String, path: String): VmResult<String> =
        if (RemoteFileSystem.isLocalServer(serverId)) local.canonicalize(path)
        else sftp(serverId, path) { RemotePath.normalise(it.canonicalize(path)) }

    override suspend fun list(serverId: String, path: String, options: RemoteListingOptions): VmResult<List<RemoteFileEntry>> =
        if (RemoteFileSystem.isLocalServer(serverId)) local.list(path, options)
        else sftp(serverId, path) { sftp ->
            sftp.ls(path).filter { it.name != "." && it.name != ".." }
                .map { entryOf(sftp, it.name, it.path, it.attributes) }
                .sortedFor(options)
        }

    override suspend fun stat(serverId: String, path: String): VmResult<RemoteFileEntry?> =
        if (RemoteFileSystem.isLocalServer(serverId)) {
            if (local.exists(path)) local.stat(path) else VmResult.Success(null)
        } else sftp(serverId, path) { sftp ->
            sftp.statExistence(path)?.let { entryOf(sftp, path.trimEnd('/').substringAfterLast('/'), path, it) }
        }

    override suspend fun homeDirectory(serverId: String): VmResult<String> =
        if (RemoteFileSystem.isLocalServer(serverId)) local.homeDirectory() else sftp(serverId, "~") { homeDirectoryOf(it) }

    override suspend fun readText(serverId: String, path: String, maxBytes: Long): VmResult<String> {
        if (RemoteFileSystem.isLocalServer(serverId)) return local.readText(path, maxBytes)
        return sftp(serverId, path) { sftp ->
            val attributes = sftp.stat(path)
            require(attributes.size <= maxBytes) { "The file is larger than $maxBytes bytes" }
            shadowCache.getIfMatch(serverId, path, attributes.mtime, attributes.size) ?: sftp.open(path).use { file ->
                val text = decodeTextStrictly(file.RemoteFileInputStream().use { it.readBytes() })
                text.also { shadowCache.put(serverId, path, it, attributes.mtime) }
            }
        }
    }

    override suspend fun writeText(serverId: String, path: String, content: String): VmResult<Unit> {
        if (RemoteFileSystem.isLocalServer(serverId)) return local.writeText(path, content)
        return sftp(serverId, path) { sftp ->
            shadowCache.invalidate(serverId, path)
            sftp.open(path, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC)).use { file ->
                file.RemoteFileOutputStream().use { it.write(content.toByteArray(Charsets.UTF_8)) }
            }
        }
    }

    override suspend fun createFile(serverId: String, path: String): VmResult<Unit> =
        if (RemoteFileSystem.isLocalServer(serverId)) local.createFile(path)
        else sftp(serverId, path) { it.open(path, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.EXCL)).close() }

    override suspend fun createDirectory(serverId: String, path: String): VmResult<Unit> =
        if (RemoteFileSystem.isLocalServer(serverId)) local.createDirectory(path) else sftp(serverId, path) { it.mkdir(path) }

    override suspend fun rename(serverId: String, from: String, to: String): VmResult<Unit> =
        if (RemoteFileSystem.isLocalServer(serverId)) local.rename(from, to)
        else sftp(serverId, from) { sftp ->
            forget(serverId, from)
            sftp.rename(from, to)
        }

    override suspend fun delete(serverId: String, path: String, recursive: Boolean): VmResult<Unit> =
        if (RemoteFileSystem.isLocalServer(serverId)) local.delete(path, recursive)
        else sftp(serverId, path) { sftp ->
            forget(serverId, path)
            deleteRemote(sftp, path, recursive)
        }

    override suspend fun exists(serverId: String, path: String): VmResult<Boolean> =
        if (RemoteFileSystem.isLocalServer(serverId)) VmResult.Success(local.exists(path))
        else sftp(serverId, path) { it.statExistence(path) != null }

    override suspend fun setPermissions(serverId: String, path: String, permissions: UInt): VmResult<Unit> =
        if (RemoteFileSystem.isLocalServer(serverId)) {
            VmResult.Failure(VmError.FileSystem("Permissions cannot be changed on this device", path = path))
        } else sftp(serverId, path) { it.chmod(path, permissions.toInt()) }

    override fun download(serverId: String, remotePath: String, destination: File, resume: Boolean): Flow<TransferEvent> =
        if (RemoteFileSystem.isLocalServer(serverId)) local.download(remotePath, destination)
        else transfer(serverId, remotePath) { sftp ->
            val total = sftp.stat(remotePath).size
            val offset = if (resume && destination.length() in 1 until total) destination.length() else 0L
            destination.parentFile?.mkdirs()
            val file = sftp.open(remotePath)
            val output = try {
                FileOutputStream(destination, offset > 0)
            } catch (exception: Exception) {
                file.close()
                throw exception
            }
            TransferStreams(total, offset, file, file.RemoteFileInputStream(offset), output)
        }

    override fun upload(serverId: String, source: File, remotePath: String, resume: Boolean): Flow<TransferEvent> =
        if (RemoteFileSystem.isLocalServer(serverId)) local.upload(source, remotePath)
        else transfer(serverId, remotePath) { sftp ->
            forget(serverId, remotePath)
            val existing = if (resume) sftp.statExistence(remotePath)?.size ?: 0L else 0L
            val offset = if (existing in 1 until source.length()) existing else 0L
            val modes = if (offset > 0) EnumSet.of(OpenMode.WRITE) else EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC)
            val file = sftp.open(remotePath, modes)
            TransferStreams(source.length(), offset, file, source.inputStream().also { it.skip(offset) }, file.RemoteFileOutputStream(offset))
        }

    override fun invalidateCache(serverId: String?) {
        if (serverId == null) shadowCache.clear() else shadowCache.invalidatePrefix(serverId, "")
    }

    private class TransferStreams(
        val totalBytes: Long,
        val offset: Long,
        val handle: AutoCloseable,
        val input: InputStream,
        val output: OutputStream,
    )

    private fun transfer(serverId: String, path: String, open: (SFTPClient) -> TransferStreams): Flow<TransferEvent> = flow {
        val started = System.currentTimeMillis()
        var transferred = 0L
        try {
            val session = when (val opened = connectionManager.session(serverId)) {
                is VmResult.Failure -> return@flow emit(TransferEvent.Failed(opened.error, 0))
                is VmResult.Success -> opened.value
            }
            val streams = open(session.sftp())
            emit(TransferEvent.Started(streams.totalBytes, streams.offset))
            transferred = streams.offset
            streams.handle.use { streams.input.use { input -> streams.output.use { output -> copy(input, output, streams, started) { transferred = it } } } }
            emit(TransferEvent.Completed(transferred - streams.offset, System.currentTimeMillis() - started))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            emit(TransferEvent.Failed(failure("Transfer failed", path, exception), transferred))
        }
    }.flowOn(ioDispatcher)

    private suspend fun FlowCollector<TransferEvent>.copy(
        input: InputStream,
        output: OutputStream,
        streams: TransferStreams,
        started: Long,
        onBytes: (Long) -> Unit,
    ) {
        val buffer = ByteArray(32 * 1024)
        var done = streams.offset
        var lastReport = 0L
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            done += read
            onBytes(done)
            val now = System.currentTimeMillis()
            if (now - lastReport >= PROGRESS_INTERVAL_MILLIS || done == streams.totalBytes) {
                val rate = (done - streams.offset) * 1000 / (now - started).coerceAtLeast(1)
                emit(TransferEvent.Progress(TransferProgress(done, streams.totalBytes, rate)))
                lastReport = now
            }
        }
    }

    private fun deleteRemote(sftp: SFTPClient, path: String, recursive: Boolean) {
        val attributes = sftp.lstat(path)
        if (attributes.type != FileMode.Type.DIRECTORY) return sftp.rm(path)
        if (recursive) {
            sftp.ls(path).filter { it.name != "." && it.name != ".." }.forEach { deleteRemote(sftp, it.path, true) }
        }
        sftp.rmdir(path)
    }

    private fun forget(serverId: String, path: String) {
        shadowCache.invalidate(serverId, path)
        shadowCache.invalidatePrefix(serverId, path)
    }

    private fun entryOf(sftp: SFTPClient, name: String, path: String, attributes: FileAttributes): RemoteFileEntry {
        val type = when (attributes.type) {
            FileMode.Type.DIRECTORY -> RemoteFileType.DIRECTORY
            FileMode.Type.REGULAR -> RemoteFileType.FILE
            FileMode.Type.SYMLINK -> RemoteFileType.SYMLINK
            else -> RemoteFileType.OTHER
        }
        return RemoteFileEntry(
            name = name,
            path = path,
            type = type,
            sizeBytes = attributes.size,
            modifiedEpochSeconds = attributes.mtime,
            permissions = RemotePermissions(attributes.mode.permissionsMask),
            ownerId = attributes.uid,
            groupId = attributes.gid,
            symlinkTarget = if (type == RemoteFileType.SYMLINK) runCatching { sftp.readlink(path) }.getOrNull() else null,
        )
    }

    private suspend fun <T> sftp(serverId: String, path: String, block: (SFTPClient) -> T): VmResult<T> = withContext(ioDispatcher) {
        when (val opened = connectionManager.session(serverId)) {
            is VmResult.Failure -> opened
            is VmResult.Success -> try {
                VmResult.Success(block(opened.value.sftp()))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                VmResult.Failure(failure("File operation failed", path, exception))
            }
        }
    }

    private fun failure(summary: String, path: String, exception: Exception) =
        VmError.FileSystem(summary, "$path: ${exception.message ?: exception::class.java.simpleName}", exception, path)

    private companion object {
        const val PROGRESS_INTERVAL_MILLIS = 250L
    }
}
