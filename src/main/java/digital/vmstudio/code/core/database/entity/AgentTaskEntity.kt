/*
 * One task of a project for the agent: title, description, status, priority, the files it changed
 * as JSON text, counters, error text and millisecond timestamps. completedAtMillis is 0 until the
 * task is completed.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "agent_task",
    foreignKeys = [
        ForeignKey(
            entity = ProjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("projectId", "status"), Index("updatedAtMillis")],
)
data class AgentTaskEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    val conversationId: String?,
    val title: String,
    val description: String,
    val status: AgentTaskStatus,
    val priority: TaskPriority,
    val changedFilesJson: String = "[]",
    val iterationCount: Int = 0,
    val commandCount: Int = 0,
    val promptTokens: Long = 0,
    val completionTokens: Long = 0,
    val errorText: String? = null,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val completedAtMillis: Long = 0,
)
