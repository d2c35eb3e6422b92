/*
 * One entry of a remote or local listing: name, absolute path, kind, size, modification time,
 * permission bits and owner ids, and where a symbolic link points.
 */
package digital.vmstudio.code.core.sftp.model

data class RemoteFileEntry(
    val name: String,
    val path: String,
    val type: RemoteFileType,
    val sizeBytes: Long,
    val modifiedEpochSeconds: Long,
    val permissions: RemotePermissions,
    val ownerId: Int,
    val groupId: Int,
    val symlinkTarget: String? = null,
) {
    val isDirectory: Boolean get() = type == RemoteFileType.DIRECTORY
}

enum class RemoteFileType { DIRECTORY, FILE, SYMLINK, OTHER }

/** POSIX permission bits, for example 0b111_101_101 for rwxr-xr-x. */
data class RemotePermissions(val mode: Int) {
    companion object {
        val DEFAULT_DIRECTORY = RemotePermissions(0b111_101_101)
        val DEFAULT_FILE = RemotePermissions(0b110_100_100)
    }
}

data class RemoteListingOptions(
    val includeHidden: Boolean = false,
)

/** Drops dot-files unless asked for, then lists directories first and names without regard to case. */
fun List<RemoteFileEntry>.sortedFor(options: RemoteListingOptions): List<RemoteFileEntry> =
    filter { options.includeHidden || !it.name.startsWith(".") }
        .sortedWith(compareBy<RemoteFileEntry>({ !it.isDirectory }, { it.name.lowercase() }))
