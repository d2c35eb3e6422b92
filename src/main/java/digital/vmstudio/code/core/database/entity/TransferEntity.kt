/*
 * One file transfer between the phone and a server or connector: direction, both paths, sizes and
 * progress, status (ACTIVE while bytes are moving), the offset to resume from, speed, error,
 * attempt count and millisecond timestamps.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "transfer",
    indices = [Index("status", "createdAtMillis"), Index("projectId"), Index("serverId")],
)
data class TransferEntity(
    @PrimaryKey val id: String,
    val projectId: String?,
    val serverId: String?,
    val connectorId: String?,
    val direction: String,
    val localPath: String,
    val remotePath: String,
    val displayName: String,
    val sizeBytes: Long,
    val transferredBytes: Long,
    val status: TransferStatus,
    val resumeOffsetBytes: Long,
    val bytesPerSecond: Long,
    val errorSummary: String?,
    val attemptCount: Int,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
