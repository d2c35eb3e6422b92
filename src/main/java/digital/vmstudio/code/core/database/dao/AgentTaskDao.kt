/*
 * Declares the Room operations on agent_task rows: a live list of one project's tasks, newest
 * first, an upsert, a delete, a status change of one task and moving every task in one status to
 * another.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import digital.vmstudio.code.core.database.entity.AgentTaskEntity
import digital.vmstudio.code.core.database.entity.AgentTaskStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface AgentTaskDao {
    @Query("SELECT * FROM agent_task WHERE projectId = :projectId ORDER BY createdAtMillis DESC")
    fun observeForProject(projectId: String): Flow<List<AgentTaskEntity>>

    @Query("SELECT * FROM agent_task ORDER BY updatedAtMillis DESC")
    fun observeAll(): Flow<List<AgentTaskEntity>>

    @Query("SELECT * FROM agent_task WHERE id = :id")
    suspend fun getById(id: String): AgentTaskEntity?

    @Upsert
    suspend fun upsert(task: AgentTaskEntity)

    @Query("DELETE FROM agent_task WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("UPDATE agent_task SET status = :status, updatedAtMillis = :timestamp WHERE id = :id")
    suspend fun updateStatus(id: String, status: AgentTaskStatus, timestamp: Long)

    @Query("UPDATE agent_task SET status = :to, updatedAtMillis = :timestamp WHERE status = :from")
    suspend fun replaceStatus(from: AgentTaskStatus, to: AgentTaskStatus, timestamp: Long)
}
