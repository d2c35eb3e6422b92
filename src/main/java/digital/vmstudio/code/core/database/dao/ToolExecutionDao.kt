/*
 * Declares the Room operations on tool_execution rows: moving every tool call in one status to
 * another, stamping it finished.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import digital.vmstudio.code.core.database.entity.ToolExecutionEntity
import digital.vmstudio.code.core.database.entity.ToolExecutionStatus

@Dao
interface ToolExecutionDao {
    @Query("SELECT * FROM tool_execution WHERE conversationId = :conversationId ORDER BY startedAtMillis ASC")
    suspend fun getForConversation(conversationId: String): List<ToolExecutionEntity>

    @Query("SELECT * FROM tool_execution WHERE id = :id")
    suspend fun getById(id: String): ToolExecutionEntity?

    @Upsert
    suspend fun upsert(execution: ToolExecutionEntity)

    @Query("UPDATE tool_execution SET status = :to, finishedAtMillis = :timestamp WHERE status = :from")
    suspend fun replaceStatus(from: ToolExecutionStatus, to: ToolExecutionStatus, timestamp: Long)
}
