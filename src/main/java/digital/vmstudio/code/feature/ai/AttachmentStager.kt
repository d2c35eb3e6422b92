/*
 * Gets the files a user attaches to a chat prompt to the agent: a small UTF-8 text file is inlined
 * into the prompt by name, any other file is uploaded into the workspace's .attachments folder and
 * named by its path there.
 */
package digital.vmstudio.code.feature.ai

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.sftp.fs.TransferEvent
import digital.vmstudio.code.core.sftp.fs.decodeTextStrictly
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

@Singleton
class AttachmentStager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val remoteFileSystem: RemoteFileSystem,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /** [remotePaths] are the uploaded files; [inlinedTextFiles] maps a file name to its text. */
    data class StagedAttachments(val remotePaths: List<String>, val inlinedTextFiles: Map<String, String>)

    /**
     * Handles attachments in list order and returns a Failure as soon as one cannot be read or its
     * upload fails; on success every attachment ends up in exactly one of the two result
     * collections.
     */
    suspend fun stage(serverId: String, directory: String, attachments: List<Uri>): VmResult<StagedAttachments> =
        withContext(ioDispatcher) {
            val remotePaths = mutableListOf<String>()
            /**
             * A linked map keeps insertion order, so inlined files come out in the same order as
             * the attachments.
             */
            val inlined = linkedMapOf<String, String>()
            /**
             * One name set serves both inlined and uploaded files, so no two attachments in the
             * same call share a name.
             */
            val usedNames = mutableSetOf<String>()
            for (uri in attachments) {
                // Keeping only the part after the last slash stops a provider name from reaching
                // into another folder; blank, "." and ".." fall back to "attachment".
                val baseName = displayName(uri).substringAfterLast('/')
                    .takeUnless { it.isBlank() || it == "." || it == ".." } ?: "attachment"
                var name = baseName
                var copy = 2
                // A taken name gets a counter prefix: three files named notes.txt become
                // notes.txt, 2-notes.txt and 3-notes.txt, because the counter restarts at 2 for
                // each attachment.
                while (!usedNames.add(name)) name = "${copy++}-$baseName"
                // The whole file is read into memory; a null stream or any exception ends the call
                // with a Failure.
                val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                    ?: return@withContext VmResult.Failure(VmError.FileSystem("The attachment $name could not be read", path = uri.toString()))
                // Only files up to MAX_INLINE_BYTES are tried as text; a failed or null strict
                // decode sends the file to the upload path instead.
                val text = if (bytes.size <= MAX_INLINE_BYTES) runCatching { decodeTextStrictly(bytes) }.getOrNull() else null
                if (text != null) {
                    inlined[name] = text
                    continue
                }
                // Trimming the trailing slash avoids a double slash: directory "/home/u/proj/"
                // gives "/home/u/proj/.attachments/a.png".
                val remotePath = "${directory.trimEnd('/')}/.attachments/$name"
                // The result of createDirectory is not checked here.
                remoteFileSystem.createDirectory(serverId, remotePath.substringBeforeLast('/'))
                // The upload takes a local File, so the bytes are first written to a cache file
                // with a per-call nanoTime name.
                val local = File(context.cacheDir, "attachment-${System.nanoTime()}").apply { writeBytes(bytes) }
                try {
                    // Progress events are filtered out, and the call suspends until the first
                    // Completed or Failed event arrives; resume = false starts each upload from
                    // scratch.
                    val end = remoteFileSystem.upload(serverId, local, remotePath, resume = false)
                        .filter { it is TransferEvent.Completed || it is TransferEvent.Failed }
                        .first()
                    if (end is TransferEvent.Failed) return@withContext VmResult.Failure(end.error)
                } finally {
                    // The temporary copy is deleted whether the upload completes, fails or throws.
                    local.delete()
                }
                // A remote path is recorded only after its upload has completed.
                remotePaths += remotePath
            }
            VmResult.Success(StagedAttachments(remotePaths, inlined))
        }

    /** The provider's display name, else the last path segment. */
    private fun displayName(uri: Uri): String =
        runCatching {
            // Only the first row's first column is read; a null cursor, an empty cursor or an
            // exception falls back to the URI's last path segment, then to "attachment".
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "attachment"

    private companion object {
        /**
         * 64 KiB is 65536 bytes, and a file of exactly that size can still be inlined.
         */
        const val MAX_INLINE_BYTES = 64 * 1024
    }
}
