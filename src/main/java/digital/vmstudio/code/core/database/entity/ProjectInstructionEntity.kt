/*
 * An instruction text for the agent at a scope and path; a null projectId makes it shared by every
 * project.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "project_instruction",
    foreignKeys = [
        ForeignKey(
            entity = ProjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["projectId", "scope", "path"], unique = true)],
)
data class ProjectInstructionEntity(
    @PrimaryKey val id: String,
    val projectId: String?,
    val scope: ProjectInstructionScope,
    val path: String,
    val content: String,
    val isEnabled: Boolean,
    val updatedAtMillis: Long,
)
