/*
 * Declares the Room operations on tool_execution rows: moving every tool call in one status to
 * another, stamping it finished.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import digital.vmstudio.code.core.database.entity.ToolExecutionStatus

@Dao
interface ToolExecutionDao {
    @Query("UPDATE tool_execution SET status = :to, finishedAtMillis = :timestamp WHERE status = :from")
    suspend fun replaceStatus(from: ToolExecutionStatus, to: ToolExecutionStatus, timestamp: Long)
}
