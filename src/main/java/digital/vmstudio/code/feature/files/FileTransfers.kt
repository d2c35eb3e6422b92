/*
 * The file manager's transfers between a server and the phone: downloads into the app's Downloads
 * folder (resuming a partial copy), uploads of a picked document (first staged in the cache), and
 * the previews of a text or image file. transferFailure reduces a transfer's final event to a
 * nullable error, where null alone means success.
 */
package digital.vmstudio.code.feature.files

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import androidx.compose.ui.graphics.asImageBitmap
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.common.result.vmCatching
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.sftp.fs.TransferEvent
import digital.vmstudio.code.core.sftp.fs.TransferProgress
import digital.vmstudio.code.core.sftp.model.RemoteFileEntry
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class FileTransfers @Inject constructor(
    @ApplicationContext private val context: Context,
    private val remoteFileSystem: RemoteFileSystem,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /** Downloads [entry] into the app's Downloads folder and returns the local file. */
    suspend fun download(server: String, entry: RemoteFileEntry, onProgress: (TransferProgress) -> Unit): VmResult<File> {
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "downloads")
        val local = File(folder, entry.name)
        return transferError(remoteFileSystem.download(server, entry.path, local), entry.path, onProgress)?.let { VmResult.Failure(it) }
            ?: VmResult.Success(local)
    }

    /** Copies a picked document into the cache, under its display name, for upload. */
    suspend fun stage(uri: Uri): VmResult<File> = withContext(ioDispatcher) {
        vmCatching {
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0)?.substringAfterLast('/') else null
            }?.takeUnless { it.isEmpty() || it == "." || it == ".." }
                ?: uri.lastPathSegment?.substringAfterLast('/')?.takeUnless { it.isEmpty() || it == "." || it == ".." }
                ?: "upload"
            val local = File(File(context.cacheDir, "uploads").apply { mkdirs() }, name)
            checkNotNull(context.contentResolver.openInputStream(uri)) { "The picked file cannot be read" }
                .use { input -> local.outputStream().use { input.copyTo(it) } }
            local
        }
    }

    suspend fun upload(server: String, local: File, remotePath: String, onProgress: (TransferProgress) -> Unit): VmResult<Unit> =
        transferError(remoteFileSystem.upload(server, local, remotePath, resume = false), remotePath, onProgress)?.let { VmResult.Failure(it) }
            ?: VmResult.Success(Unit)

    suspend fun discard(file: File) {
        withContext(ioDispatcher) { file.delete() }
    }

    suspend fun loadText(server: String, entry: RemoteFileEntry): PreviewContent =
        when (val text = remoteFileSystem.readText(server, entry.path, PREVIEW_MAX_BYTES)) {
            is VmResult.Success -> PreviewContent.Text(text.value)
            is VmResult.Failure -> PreviewContent.Failed(text.error)
        }

    suspend fun loadImage(server: String, entry: RemoteFileEntry, onProgress: (TransferProgress) -> Unit): PreviewContent {
        val local = File(File(context.cacheDir, "previews"), entry.name)
        transferError(remoteFileSystem.download(server, entry.path, local, resume = false), entry.path, onProgress)?.let { return PreviewContent.Failed(it) }
        val bitmap = withContext(ioDispatcher) { BitmapFactory.decodeFile(local.path) }
        discard(local)
        return bitmap?.let { PreviewContent.Image(it.asImageBitmap()) }
            ?: PreviewContent.Failed(VmError.FileSystem("Not an image that can be shown", path = entry.path))
    }

    private suspend fun transferError(events: Flow<TransferEvent>, path: String, onProgress: (TransferProgress) -> Unit): VmError? {
        var last: TransferEvent? = null
        events.collect { event ->
            last = event
            if (event is TransferEvent.Progress) onProgress(event.progress)
        }
        return transferFailure(last) { VmError.FileSystem(it, path = path) }
    }

    private companion object {
        const val PREVIEW_MAX_BYTES = 256L * 1024
    }
}

/**
 * Interprets the last event of a transfer: a [TransferEvent.Completed] carries no failure,
 * a [TransferEvent.Failed] carries its typed error, and a missing or any other event
 * resolves to a failure built by [failed].
 */
internal fun transferFailure(last: TransferEvent?, failed: (String) -> VmError): VmError? =
    when (last) {
        is TransferEvent.Completed -> null
        is TransferEvent.Failed -> last.error
        // Null means no event arrived, kept apart from a stream whose last event was neither
        // completion nor failure.
        null -> failed("The transfer ended without reporting a result.")
        else -> failed("The transfer ended before reporting completion.")
    }
