/*
 * The agent-run history kept as agent_task rows: listed for the tasks screen, and updated by the
 * execution coordinator as a bound run calls tools, changes files and ends.
 */
package digital.vmstudio.code.core.ai.repository

import digital.vmstudio.code.core.common.result.VmResult
import kotlinx.coroutines.flow.Flow

enum class TaskRunStatus { RUNNING, COMPLETED, FAILED, CANCELLED }

data class AgentTask(
    val id: String,
    val projectId: String,
    val conversationId: String?,
    val title: String,
    val status: TaskRunStatus,
    val updatedAtMillis: Long,
    val toolCallCount: Int,
    val totalTokens: Long,
    val changedFiles: List<String>,
    val errorText: String?,
)

interface AgentTaskRepository {
    fun observeAll(): Flow<List<AgentTask>>

    suspend fun serverIdFor(projectId: String): String?

    suspend fun delete(taskId: String): VmResult<Unit>

    /** Saves a running task of [projectId] for an agent run in [conversationId]; returns its id. */
    suspend fun start(projectId: String, conversationId: String, title: String): VmResult<String>

    suspend fun recordToolCall(taskId: String): VmResult<Unit>

    suspend fun recordChangedFile(taskId: String, path: String): VmResult<Unit>

    suspend fun complete(taskId: String, inputTokens: Long, outputTokens: Long): VmResult<Unit>

    suspend fun fail(taskId: String, message: String): VmResult<Unit>

    suspend fun cancel(taskId: String): VmResult<Unit>
}
