/*
 * One tool call of the agent in a conversation: the tool, its JSON arguments, status, result or
 * error text, whether it needed approval, its risk level and when it started and finished.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tool_execution",
    foreignKeys = [
        ForeignKey(
            entity = ConversationEntity::class,
            parentColumns = ["id"],
            childColumns = ["conversationId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("conversationId", "startedAtMillis"), Index("messageId"), Index("taskId")],
)
data class ToolExecutionEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val messageId: String?,
    val taskId: String?,
    val toolName: String,
    val providerCallId: String?,
    val argumentsJson: String,
    val status: ToolExecutionStatus,
    val resultText: String?,
    val errorText: String?,
    val requiresApproval: Boolean,
    val riskLevel: String,
    val startedAtMillis: Long,
    val finishedAtMillis: Long,
)
