/*
 * Immutable record pairing a project's remote file path with its local cached copy, plus size,
 * content hash, millisecond timestamps and a local-edits flag.
 */
package digital.vmstudio.code.core.database.entity

data class FileCacheEntity(
    val id: String,
    val projectId: String,
    val remotePath: String,
    val localPath: String,
    val sizeBytes: Long,
    val contentHash: String,
    val remoteModifiedAtMillis: Long = 0,
    val cachedAtMillis: Long,
    val lastAccessedAtMillis: Long,
    val hasLocalEdits: Boolean = false
)
