/*
 * A saved command of a project, with its kind, label, working directory, whether it asks for
 * confirmation and its place in the list.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "project_command",
    foreignKeys = [
        ForeignKey(
            entity = ProjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("projectId")],
)
data class ProjectCommandEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    val kind: String,
    val label: String,
    val command: String,
    val workingDirectory: String?,
    val requiresConfirmation: Boolean,
    val sortOrder: Int,
)
