/*
 * Enumerates requests raised about remote entries, each carrying the entries it targets.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.sftp.model.RemoteFileEntry

/**
 * An action requested on remote files.
 */
internal sealed interface FileAction {
    data class Rename(val entry: RemoteFileEntry) : FileAction

    /**
     * Deletion alone takes a list, so several entries go through one confirmation.
     */
    data class ConfirmDelete(val entries: List<RemoteFileEntry>) : FileAction

    data class Details(val entry: RemoteFileEntry) : FileAction

    data object CreateDirectory : FileAction

    data object CreateFile : FileAction

    data class Edit(val entry: RemoteFileEntry) : FileAction
}
