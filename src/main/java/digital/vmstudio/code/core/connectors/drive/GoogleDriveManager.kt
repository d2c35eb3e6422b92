/*
 * The app's backups on the user's Google Drive: the files of the "VM Studio Backups" folder at the
 * top of My Drive, read through every page; no such folder means no backups.
 */
package digital.vmstudio.code.core.connectors.drive

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.common.result.map
import digital.vmstudio.code.core.project.HubDriveFile
import digital.vmstudio.code.core.sftp.fs.SftpRemoteFileSystem
import digital.vmstudio.code.core.ssh.command.CommandGuard
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher

@Singleton
class GoogleDriveManager @Inject constructor(
    private val driveClient: GoogleDriveClient,
    @ApplicationContext context: Context,
    remoteFileSystem: SftpRemoteFileSystem,
    commandGuard: CommandGuard,
    @IoDispatcher ioDispatcher: CoroutineDispatcher,
) {
    /**
     * Two listings run in sequence: first the top level, then the backup folder's own contents.
     * The second starts only after the first has fully succeeded.
     */
    suspend fun listBackups(accessToken: String): VmResult<List<HubDriveFile>> {
        // A failure of the top-level listing is returned unchanged. Only an entry that is a folder
        // and whose name matches exactly is taken; if several match, the first in listing order
        // wins.
        val folder = when (val top = listAll(accessToken, null)) {
            is VmResult.Failure -> return top
            is VmResult.Success -> top.value.firstOrNull { it.isFolder && it.name == BACKUP_FOLDER }
        } ?: return VmResult.Success(emptyList())
        // Folders inside the backup folder are dropped, not searched, so only its direct files
        // count.
        return listAll(accessToken, folder.id).map { files -> files.filterNot { it.isFolder } }
    }

    /**
     * Joins all pages into one list in page order. The first failed page ends the call and
     * discards the pages already read.
     */
    private suspend fun listAll(accessToken: String, folderId: String?): VmResult<List<HubDriveFile>> {
        val files = mutableListOf<HubDriveFile>()
        var pageToken: String? = null
        do {
            when (val page = driveClient.listFolderPage(accessToken, folderId, pageToken)) {
                is VmResult.Failure -> return page
                is VmResult.Success -> {
                    files += page.value.files
                    // A blank token, or one equal to the token just sent, ends the loop. A reply
                    // that kept returning "p2" would otherwise request the same page forever.
                    pageToken = page.value.nextPageToken?.takeIf { it.isNotBlank() && it != pageToken }
                }
            }
        } while (pageToken != null)
        return VmResult.Success(files)
    }

    private companion object {
        const val BACKUP_FOLDER = "VM Studio Backups"
    }
}
