/*
 * One project: where it lives (local tree, a path on a server, or a connector), its type, branch
 * and environment, stack details as JSON text, colour, favourite flag and millisecond timestamps.
 * lastOpenedAtMillis stays 0 until the project is first opened.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "project",
    foreignKeys = [
        ForeignKey(
            entity = ServerEntity::class,
            parentColumns = ["id"],
            childColumns = ["serverId"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [Index("serverId"), Index("name"), Index("lastOpenedAtMillis")],
)
data class ProjectEntity(
    @PrimaryKey val id: String,
    val name: String,
    val description: String,
    val location: ProjectLocation,
    val serverId: String?,
    val remotePath: String?,
    val localTreeUri: String?,
    val projectTypeId: String,
    val branch: String?,
    val environment: ServerEnvironment,
    val techStackJson: String,
    val excludedPathsJson: String,
    val sensitivePathsJson: String,
    val packageManager: String?,
    val runtime: String?,
    val framework: String?,
    val colorHex: String?,
    val isFavorite: Boolean,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val lastOpenedAtMillis: Long,
)
