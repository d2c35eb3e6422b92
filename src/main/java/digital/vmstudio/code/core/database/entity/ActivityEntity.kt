/*
 * One entry of the activity log: when, category, severity, title, optional detail and the ids of
 * the project, server and task it concerns.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "activity",
    indices = [Index("timestampMillis"), Index("category"), Index("projectId"), Index("serverId")],
)
data class ActivityEntity(
    @PrimaryKey val id: String,
    val timestampMillis: Long,
    val category: ActivityCategory,
    val severity: ActivitySeverity,
    val title: String,
    val detail: String?,
    val projectId: String?,
    val serverId: String?,
    val taskId: String?,
)
