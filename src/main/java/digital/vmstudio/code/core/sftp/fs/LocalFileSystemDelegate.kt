/*
 * File operations on the device itself, for RemoteFileSystem's local ids: the app's projects folder
 * and folders the user granted through the storage access framework. The private constants set
 * the permission values, time conversion, transfer buffering and progress pacing.
 */
package digital.vmstudio.code.core.sftp.fs

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.model.RemoteFileEntry
import digital.vmstudio.code.core.sftp.model.RemoteFileType
import digital.vmstudio.code.core.sftp.model.RemoteListingOptions
import digital.vmstudio.code.core.sftp.model.RemotePermissions
import digital.vmstudio.code.core.sftp.model.sortedFor
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

private const val DIRECTORY_PERMISSIONS = 493

private const val FILE_PERMISSIONS = 420

private const val MILLIS_PER_SECOND = 1000L

/**
 * 32 * 1024 = 32768 bytes per buffer.
 */
private const val TRANSFER_BUFFER_BYTES = 32 * 1024

private const val TRANSFER_PROGRESS_INTERVAL_MILLIS = 250L

/**
 * Encapsulates all blocking-IO operations for the local filesystem.
 */
class LocalFileSystemDelegate(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher,
) {
    // Virtual paths map to subdirectories under {externalFilesDir}/projects/ on disk.
    private fun isVirtualPath(path: String): Boolean =
        path == "" || path.startsWith("") || path == "/github" || path.startsWith("/github/")

    private fun resolveLocalFile(path: String): File {
        val externalRoot = context.getExternalFilesDir(null)
            ?: context.filesDir
        val projectRoot = File(externalRoot, "projects")

        if (path == "~" || path == "~/") {
            return projectRoot
        }

        val canonicalRoot = projectRoot.canonicalFile
        val rootPrefix = canonicalRoot.path.trimEnd(File.separatorChar) + File.separatorChar

        return when {
            path.startsWith("~/") -> {
                val resolved = File(projectRoot, path.removePrefix("~/"))
                if (resolved.canonicalFile.let { it.path != canonicalRoot.path && !it.path.startsWith(rootPrefix) }) {
                    projectRoot
                } else {
                    resolved
                }
            }
            isVirtualPath(path) -> {
                val resolved = File(externalRoot, "projects$path")
                if (resolved.canonicalFile.let { it.path != canonicalRoot.path && !it.path.startsWith(rootPrefix) }) {
                    projectRoot
                } else {
                    resolved
                }
            }
            else -> File(path)
        }
    }

    suspend fun list(path: String, options: RemoteListingOptions): VmResult<List<RemoteFileEntry>> = withContext(ioDispatcher) {
        if (isTreeUriPath(path)) {
            val resolved = resolveDocument(path) ?: return@withContext storageFailure("Directory does not exist", path)
            if (!resolved.document.isDirectory) return@withContext storageFailure("Path is not a directory", path)
            val entries = resolved.document.listFiles().map { child ->
                toLocalEntry(child, documentPath(resolved.treeUri, resolved.relativePath + (child.name ?: "")))
            }
            return@withContext VmResult.Success(entries.sortedFor(options))
        }
        val directory = resolveLocalFile(path)
        if (!directory.isDirectory) {
            if (isVirtualPath(path)) {
                directory.mkdirs()
            } else {
                return@withContext VmResult.Failure(VmError.Storage("Directory does not exist or is not accessible", path))
            }
        }
        val files = directory.listFiles()
            ?: return@withContext VmResult.Failure(
                VmError.Storage("Could not read directory contents", "$path\nCheck folder permissions and try again.")
            )
        VmResult.Success(files.map { toLocalEntry(it, if (isVirtualPath(path)) path else null) }.sortedFor(options))
    }

    suspend fun stat(path: String): VmResult<RemoteFileEntry> = withContext(ioDispatcher) {
        if (isTreeUriPath(path)) {
            val resolved = resolveDocument(path) ?: return@withContext storageFailure("File does not exist", path)
            return@withContext VmResult.Success(
                toLocalEntry(resolved.document, documentPath(resolved.treeUri, resolved.relativePath)),
            )
        }
        val file = resolveLocalFile(path)
        if (file.exists()) {
            val virtual = isVirtualPath(path)
            val entry = toLocalEntry(file, if (virtual) path.substringBeforeLast('/') else null)
            VmResult.Success(if (virtual) entry.copy(path = path) else entry)
        } else {
            VmResult.Failure(VmError.Storage("File does not exist", path))
        }
    }

    suspend fun homeDirectory(): VmResult<String> = withContext(ioDispatcher) {
        val externalRoot = context.getExternalFilesDir(null)
            ?: context.filesDir
        val projectRoot = File(externalRoot, "projects")
        projectRoot.mkdirs()
        VmResult.Success(projectRoot.absolutePath)
    }

    suspend fun createDirectory(path: String): VmResult<Unit> = withContext(ioDispatcher) {
        if (isTreeUriPath(path)) {
            val (parent, name) = parentAndName(path) ?: return@withContext storageFailure("Invalid folder path", path)
            val resolvedParent = resolveDocument(parent) ?: return@withContext storageFailure("Parent folder does not exist", parent)
            val current = resolvedParent.document.findFile(name)
            if (current != null) {
                return@withContext if (current.isDirectory) VmResult.Success(Unit) else storageFailure("A file already exists at this path", path)
            }
            return@withContext if (resolvedParent.document.createDirectory(name) != null) VmResult.Success(Unit) else storageFailure("Failed to create directory", path)
        }
        val folder = resolveLocalFile(path)
        if (folder.mkdirs() || folder.isDirectory) {
            VmResult.Success(Unit)
        } else {
            VmResult.Failure(
                VmError.Storage("Failed to create directory", path)
            )
        }
    }

    suspend fun createFile(path: String): VmResult<Unit> = withContext(ioDispatcher) {
        if (isTreeUriPath(path)) {
            val (parent, name) = parentAndName(path) ?: return@withContext storageFailure("Invalid file path", path)
            val resolvedParent = resolveDocument(parent) ?: return@withContext storageFailure("Parent folder does not exist", parent)
            if (resolvedParent.document.findFile(name) != null) return@withContext storageFailure("A file already exists at this path", path)
            return@withContext if (resolvedParent.document.createFile("application/octet-stream", name) != null) VmResult.Success(Unit) else storageFailure("Failed to create file", path)
        }
        val file = resolveLocalFile(path)
        file.parentFile?.mkdirs()
        if (file.createNewFile() || file.isFile) {
            VmResult.Success(Unit)
        } else {
            VmResult.Failure(
                VmError.Storage("Failed to create file", path)
            )
        }
    }

    suspend fun rename(from: String, to: String): VmResult<Unit> = withContext(ioDispatcher) {
        if (isTreeUriPath(from) || isTreeUriPath(to)) {
            val source = resolveDocument(from) ?: return@withContext storageFailure("File does not exist", from)
            val destinationParent = parentAndName(to) ?: return@withContext storageFailure("Invalid destination path", to)
            val targetParent = resolveDocument(destinationParent.first) ?: return@withContext storageFailure("Destination folder does not exist", destinationParent.first)
            val sourceParent = resolveDocument(parentPath(from)) ?: return@withContext storageFailure("Source folder does not exist", parentPath(from))
            if (sourceParent.document.uri != targetParent.document.uri) {
                return@withContext storageFailure("Moving phone documents between folders is not supported", from)
            }
            return@withContext if (source.document.renameTo(destinationParent.second)) VmResult.Success(Unit) else storageFailure("Failed to rename file", from)
        }
        val src = resolveLocalFile(from)
        val dest = resolveLocalFile(to)
        dest.parentFile?.mkdirs()
        return@withContext if (src.renameTo(dest)) {
            VmResult.Success(Unit)
        } else {
            VmResult.Failure(
                VmError.Storage("Failed to rename file", from)
            )
        }
    }

    suspend fun delete(path: String, recursive: Boolean): VmResult<Unit> = withContext(ioDispatcher) {
        // Safety: refuse to delete the root or an empty path.
        if (path.trim() == "/" || path.trim().isEmpty()) {
            return@withContext storageFailure("Refusing to delete root directory", path)
        }
        if (isTreeUriPath(path)) {
            if (parentAndName(path) == null) return@withContext storageFailure("Refusing to delete root storage document", path)
            val target = resolveDocument(path) ?: return@withContext VmResult.Success(Unit)
            return@withContext if (recursive && target.document.isDirectory) {
                if (deleteDocumentRecursively(target.document)) VmResult.Success(Unit) else storageFailure("Failed to delete document", path)
            } else {
                if (target.document.delete()) VmResult.Success(Unit) else storageFailure("Failed to delete document", path)
            }
        }
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val projectRoot = File(baseDir, "projects")
        val target = resolveLocalFile(path)
        val canonicalTarget = target.canonicalPath
        // Refuse to delete the root, the base storage, or the projects folder itself.
        val isDangerous = target.parentFile == null ||
            canonicalTarget == "/" ||
            canonicalTarget == File("/").canonicalPath ||
            canonicalTarget == baseDir.canonicalPath ||
            canonicalTarget == projectRoot.canonicalPath
        if (isDangerous) {
            return@withContext storageFailure("Refusing to delete root or base project directory", path)
        }
        val deleted = if (recursive) target.deleteRecursively() else target.delete()
        if (deleted || !target.exists()) {
            VmResult.Success(Unit)
        } else {
            VmResult.Failure(
                VmError.Storage("Failed to delete file", path)
            )
        }
    }

    suspend fun readText(path: String, maxBytes: Long): VmResult<String> = withContext(ioDispatcher) {
        if (isTreeUriPath(path)) {
            val resolved = resolveDocument(path) ?: return@withContext storageFailure("File does not exist", path)
            if (resolved.document.isDirectory) return@withContext storageFailure("Path is a directory", path)
            return@withContext try {
                context.contentResolver.openInputStream(resolved.document.uri)?.use { input ->
                    val output = java.io.ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > maxBytes) return@withContext storageFailure("File exceeds editor limit of $maxBytes bytes.", path)
                        output.write(buffer, 0, read)
                    }
                    VmResult.Success(decodeTextStrictly(output.toByteArray()))
                } ?: storageFailure("Could not open document", path)
            } catch (cause: CancellationException) { throw cause } catch (error: Exception) { storageFailure("Failed to read document: ${error.message}", path) }
        }
        val file = resolveLocalFile(path)
        if (!file.exists()) return@withContext VmResult.Failure(VmError.Storage("File does not exist", path))
        if (file.length() > maxBytes) return@withContext VmResult.Failure(VmError.Storage("File exceeds editor limit of $maxBytes bytes.", path))
        return@withContext try {
            VmResult.Success(decodeTextStrictly(file.readBytes()))
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            VmResult.Failure(VmError.Storage("Failed to decode text: ${error.message}", path))
        }
    }

    suspend fun writeText(path: String, content: String): VmResult<Unit> = withContext(ioDispatcher) {
        if (isTreeUriPath(path)) {
            val current = resolveDocument(path)
            val target = if (current != null && !current.document.isDirectory) current.document else {
                val (parent, name) = parentAndName(path) ?: return@withContext storageFailure("Invalid file path", path)
                val resolvedParent = resolveDocument(parent) ?: return@withContext storageFailure("Parent folder does not exist", parent)
                resolvedParent.document.findFile(name) ?: resolvedParent.document.createFile("application/octet-stream", name) ?: return@withContext storageFailure("Could not create document", path)
            }
            return@withContext try {
                context.contentResolver.openOutputStream(target.uri, "")?.use { output ->
                    output.bufferedWriter(Charsets.UTF_8).use { it.write(content) }
                    VmResult.Success(Unit)
                } ?: storageFailure("Could not write document", path)
            } catch (cause: CancellationException) { throw cause } catch (error: Exception) { storageFailure("Failed to write document: ${error.message}", path) }
        }
        val file = resolveLocalFile(path)
        return@withContext try {
            file.parentFile?.mkdirs()
            file.writeText(content, Charsets.UTF_8)
            VmResult.Success(Unit)
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            storageFailure("Failed to write file: ${error.message}", path)
        }
    }

    fun download(remotePath: String, destination: File): Flow<TransferEvent> {
        val document = if (isTreeUriPath(remotePath)) resolveDocument(remotePath)?.document else null
        val source = if (document == null) resolveLocalFile(remotePath) else null
        return transfer(
            path = remotePath,
            totalBytes = document?.length() ?: source?.length() ?: 0L,
            openInput = {
                if (isTreeUriPath(remotePath) && document == null) throw IllegalStateException("Source document does not exist")
                if (document != null && !document.isDirectory) {
                    context.contentResolver.openInputStream(document.uri)
                        ?: throw IllegalStateException("Could not open source document")
                } else {
                    if (document != null && document.isDirectory) throw IllegalStateException("Source path is a directory")
                    if (source == null || !source.isFile) throw IllegalStateException("Source file does not exist")
                    source.inputStream()
                }
            },
            openOutput = {
                val parent = destination.parentFile
                if (parent != null && !parent.exists() && !parent.mkdirs()) throw IllegalStateException("Could not create destination folder")
                destination.outputStream()
            },
        )
    }

    fun upload(source: File, remotePath: String): Flow<TransferEvent> {
        val destinationDocument = if (isTreeUriPath(remotePath)) resolveDocument(remotePath) else null
        val destinationFile = if (destinationDocument == null) resolveLocalFile(remotePath) else null
        return transfer(
            path = remotePath,
            totalBytes = source.length(),
            openInput = {
                if (!source.isFile) throw IllegalStateException("Source file does not exist")
                source.inputStream()
            },
            openOutput = {
                if (isTreeUriPath(remotePath) && destinationDocument == null) throw IllegalStateException("Destination document does not exist")
                if (destinationDocument != null) {
                    val document = if (destinationDocument.document.isDirectory) {
                        destinationDocument.document.findFile(source.name)
                            ?: destinationDocument.document.createFile("application/octet-stream", source.name)
                            ?: throw IllegalStateException("Could not create destination document")
                    } else destinationDocument.document
                    context.contentResolver.openOutputStream(document.uri, "")
                        ?: throw IllegalStateException("Could not open destination document")
                } else {
                    val destination = requireNotNull(destinationFile)
                    val parent = destination.parentFile
                    if (parent != null && !parent.exists() && !parent.mkdirs()) throw IllegalStateException("Could not create destination folder")
                    destination.outputStream()
                }
            },
        )
    }

    private fun transfer(
        path: String,
        totalBytes: Long,
        openInput: () -> java.io.InputStream,
        openOutput: () -> java.io.OutputStream,
    ): Flow<TransferEvent> = flow {
        val startedAt = System.currentTimeMillis()
        var transferred = 0L
        try {
            emit(TransferEvent.Started(totalBytes, resumedFrom = 0))
            openInput().use { input ->
                openOutput().use { output ->
                    val buffer = ByteArray(TRANSFER_BUFFER_BYTES)
                    var lastEmissionAt = startedAt
                    var lastEmissionBytes = 0L
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        transferred += read
                        val now = System.currentTimeMillis()
                        if (now - lastEmissionAt >= TRANSFER_PROGRESS_INTERVAL_MILLIS) {
                            val elapsed = (now - lastEmissionAt).coerceAtLeast(1)
                            val rate = (transferred - lastEmissionBytes) * MILLIS_PER_SECOND / elapsed
                            emit(TransferEvent.Progress(TransferProgress(transferred, totalBytes, rate)))
                            lastEmissionAt = now
                            lastEmissionBytes = transferred
                        }
                    }
                }
            }
            emit(TransferEvent.Completed(transferred, System.currentTimeMillis() - startedAt))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            val cause = VmError.Storage(
                summary = "Local file transfer failed",
                reason = "Path: $path\n${exception.message ?: exception::class.simpleName}\n" +
                    "Check folder permissions and available storage, then retry.",
                cause = exception,
            )
            emit(TransferEvent.Failed(cause, transferredBytes = transferred))
        }
    }.flowOn(ioDispatcher)

    private fun toLocalEntry(file: File, virtualPrefix: String?): RemoteFileEntry {
        val dir = file.isDirectory
        val entryPath = if (virtualPrefix != null) {
            "${virtualPrefix.trimEnd('/')}/${file.name}"
        } else {
            file.absolutePath
        }
        return RemoteFileEntry(
            name = file.name,
            path = entryPath,
            type = if (dir) RemoteFileType.DIRECTORY else RemoteFileType.FILE,
            sizeBytes = if (dir) 0L else file.length(),
            modifiedEpochSeconds = file.lastModified() / MILLIS_PER_SECOND,
            permissions = RemotePermissions(if (dir) DIRECTORY_PERMISSIONS else FILE_PERMISSIONS),
            ownerId = 0,
            groupId = 0,
        )
    }

    suspend fun exists(path: String): Boolean = withContext(ioDispatcher) {
        if (isTreeUriPath(path)) resolveDocument(path) != null else resolveLocalFile(path).exists()
    }

    suspend fun canonicalize(path: String): VmResult<String> = withContext(ioDispatcher) {
        if (isTreeUriPath(path)) {
            val resolved = resolveDocument(path) ?: return@withContext storageFailure("Document does not exist", path)
            return@withContext VmResult.Success(documentPath(resolved.treeUri, resolved.relativePath))
        }
        try {
            if (isVirtualPath(path)) {
                // Virtual paths are returned as they are; resolveLocalFile would map
                // them to an absolute path under the projects root.
                VmResult.Success(path)
            } else {
                VmResult.Success(resolveLocalFile(path).canonicalPath)
            }
        } catch (error: Exception) {
            storageFailure("Could not resolve local path: ${error.message}", path)
        }
    }

    private fun isTreeUriPath(path: String): Boolean = path.startsWith("content://") && path.contains("!/")

    private fun resolveDocument(path: String): ResolvedDocument? {
        if (!isTreeUriPath(path)) return null
        val separator = path.indexOf("!/")
        val treeUri = Uri.parse(path.substring(0, separator))
        var document = DocumentFile.fromTreeUri(context, treeUri) ?: return null
        val relative = path.substring(separator + 2).split('/').filter(String::isNotEmpty).map(Uri::decode)
        relative.forEach { segment -> document = document.findFile(segment) ?: return null }
        return ResolvedDocument(treeUri, document, relative)
    }

    private fun deleteDocumentRecursively(document: DocumentFile): Boolean {
        if (document.isDirectory) document.listFiles().forEach { child -> if (!deleteDocumentRecursively(child)) return false }
        return document.delete()
    }

    private fun documentPath(treeUri: Uri, relativePath: List<String>): String = buildString {
        append(treeUri)
        append("!/")
        append(relativePath.joinToString("/") { Uri.encode(it) })
    }

    private fun parentPath(path: String): String {
        val separator = path.indexOf("!/")
        val relative = path.substring(separator + 2).trimEnd('/').substringBeforeLast('/', "")
        val treeUri = Uri.parse(path.substring(0, separator))
        return documentPath(treeUri, relative.split('/').filter(String::isNotEmpty).map(Uri::decode))
    }

    private fun parentAndName(path: String): Pair<String, String>? {
        val separator = path.indexOf("!/")
        if (separator < 0) return null
        val relative = path.substring(separator + 2).trimEnd('/')
        val name = Uri.decode(relative.substringAfterLast('/'))
        if (name.isBlank()) return null
        return parentPath(path) to name
    }

    private fun toLocalEntry(file: DocumentFile, path: String): RemoteFileEntry = RemoteFileEntry(
        name = file.name.orEmpty(),
        path = path,
        type = if (file.isDirectory) RemoteFileType.DIRECTORY else RemoteFileType.FILE,
        sizeBytes = if (file.isDirectory) 0L else file.length(),
        modifiedEpochSeconds = file.lastModified() / MILLIS_PER_SECOND,
        permissions = if (file.isDirectory) RemotePermissions.DEFAULT_DIRECTORY else RemotePermissions.DEFAULT_FILE,
        ownerId = 0,
        groupId = 0,
    )

    private fun storageFailure(summary: String, path: String): VmResult.Failure = VmResult.Failure(VmError.Storage(summary, path))

    private data class ResolvedDocument(val treeUri: Uri, val document: DocumentFile, val relativePath: List<String>)
}
