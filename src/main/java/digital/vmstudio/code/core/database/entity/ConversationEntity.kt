/*
 * One agent chat: its optional project, provider and provider session, server and working
 * directory, model, token totals, archive flag and millisecond timestamps.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "conversation",
    foreignKeys = [
        ForeignKey(
            entity = ProjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("projectId"), Index("updatedAtMillis")],
)
data class ConversationEntity(
    @PrimaryKey val id: String,
    val projectId: String?,
    val title: String,
    val providerId: String,
    val providerSessionId: String?,
    val serverId: String?,
    val workingDirectory: String?,
    val modelId: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val promptTokens: Long,
    val completionTokens: Long,
    val isArchived: Boolean,
)
