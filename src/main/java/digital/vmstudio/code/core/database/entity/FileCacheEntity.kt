/*
 * Immutable record pairing a project's remote file path with its local cached copy, plus size,
 * content hash, millisecond timestamps and a local-edits flag.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "file_cache",
    foreignKeys = [
        ForeignKey(
            entity = ProjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["projectId", "remotePath"], unique = true),
        Index("lastAccessedAtMillis"),
    ],
)
data class FileCacheEntity(
    @PrimaryKey val id: String,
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
