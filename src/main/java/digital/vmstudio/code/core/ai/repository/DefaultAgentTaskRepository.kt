/*
 * AgentTaskRepository on the agent_task table. Tasks still to do (TODO) are project to-dos, not
 * runs, so the run history leaves them out. Each update reads the row and writes it back whole.
 */
package digital.vmstudio.code.core.ai.repository

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.dao.AgentTaskDao
import digital.vmstudio.code.core.database.dao.ProjectDao
import digital.vmstudio.code.core.database.entity.AgentTaskEntity
import digital.vmstudio.code.core.database.entity.AgentTaskStatus
import digital.vmstudio.code.core.database.entity.TaskPriority
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@Singleton
class DefaultAgentTaskRepository @Inject constructor(
    private val agentTaskDao: AgentTaskDao,
    private val projectDao: ProjectDao,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) : AgentTaskRepository {
    override fun observeAll(): Flow<List<AgentTask>> = agentTaskDao.observeAll().map { rows ->
        rows.filter { it.status != AgentTaskStatus.TODO }.map { it.toTask() }
    }

    /**
     * Null when the project row is missing or has no server id.
     */
    override suspend fun serverIdFor(projectId: String): String? = withContext(ioDispatcher) { projectDao.getById(projectId)?.serverId }

    /**
     * Returning null tells update to delete the row. An unknown id still succeeds.
     */
    override suspend fun delete(taskId: String): VmResult<Unit> = update(taskId) { null }

    override suspend fun start(projectId: String, conversationId: String, title: String): VmResult<String> =
        withContext(ioDispatcher) {
            try {
                val now = System.currentTimeMillis()
                // Ids are "task_" followed by a random UUID.
                val id = "task_${UUID.randomUUID()}"
                // Fields not named here take the entity's defaults. This includes the counters,
                // token totals and changed-files list that later updates read.
                agentTaskDao.upsert(
                    AgentTaskEntity(
                        id, projectId, conversationId, title, "", AgentTaskStatus.RUNNING, TaskPriority.NORMAL,
                        createdAtMillis = now, updatedAtMillis = now,
                    ),
                )
                VmResult.Success(id)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Throwable) {
                // The id is returned only after the row is written, so a failed insert yields no
                // id for later updates.
                VmResult.Failure(VmError.Storage("The task could not be saved", failure.message, failure))
            }
        }

    /**
     * Each tool call adds one to commandCount, which the screen shows as toolCallCount.
     */
    override suspend fun recordToolCall(taskId: String) = update(taskId) { it.copy(commandCount = it.commandCount + 1) }

    override suspend fun recordChangedFile(taskId: String, path: String) = update(taskId) {
        // The list is stored as a JSON array of paths. Recording "a.kt" into ["a.kt"] leaves the
        // list as it is, though update still moves updatedAtMillis.
        val files = json.decodeFromString<List<String>>(it.changedFilesJson)
        if (path in files) it else it.copy(changedFilesJson = json.encodeToString(files + path))
    }

    /**
     * Tokens add to what the row already holds, and completedAtMillis is stamped now.
     */
    override suspend fun complete(taskId: String, inputTokens: Long, outputTokens: Long) = update(taskId) {
        it.copy(
            status = AgentTaskStatus.COMPLETED,
            promptTokens = it.promptTokens + inputTokens,
            completionTokens = it.completionTokens + outputTokens,
            completedAtMillis = System.currentTimeMillis(),
        )
    }

    /**
     * The message is kept as errorText, which the screen shows through AgentTask.errorText.
     */
    override suspend fun fail(taskId: String, message: String) = update(taskId) {
        it.copy(status = AgentTaskStatus.FAILED, errorText = message, completedAtMillis = System.currentTimeMillis())
    }

    override suspend fun cancel(taskId: String) = update(taskId) {
        it.copy(status = AgentTaskStatus.CANCELLED, completedAtMillis = System.currentTimeMillis())
    }

    /** Writes what [change] makes of the row; null deletes it. An unknown id is left alone. */
    private suspend fun update(taskId: String, change: (AgentTaskEntity) -> AgentTaskEntity?): VmResult<Unit> =
        withContext(ioDispatcher) {
            try {
                // An unknown id returns Success without writing anything.
                val task = agentTaskDao.getById(taskId) ?: return@withContext VmResult.Success(Unit)
                val changed = change(task)
                if (changed == null) agentTaskDao.deleteById(taskId)
                else agentTaskDao.upsert(changed.copy(updatedAtMillis = System.currentTimeMillis()))
                VmResult.Success(Unit)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Throwable) {
                // Any failure in reading, changing or writing the row comes back as a Storage
                // error.
                VmResult.Failure(VmError.Storage("The task could not be updated", failure.message, failure))
            }
        }

    /**
     * Maps the stored row to the screen's model. totalTokens is prompt plus completion tokens, and
     * the changed-files JSON is decoded into a list.
     */
    private fun AgentTaskEntity.toTask() = AgentTask(
        id = id,
        projectId = projectId,
        conversationId = conversationId,
        title = title,
        status = when (status) {
            AgentTaskStatus.TODO, AgentTaskStatus.RUNNING -> TaskRunStatus.RUNNING
            AgentTaskStatus.DONE, AgentTaskStatus.COMPLETED -> TaskRunStatus.COMPLETED
            AgentTaskStatus.FAILED, AgentTaskStatus.INTERRUPTED -> TaskRunStatus.FAILED
            AgentTaskStatus.CANCELLED -> TaskRunStatus.CANCELLED
        },
        updatedAtMillis = updatedAtMillis,
        toolCallCount = commandCount,
        totalTokens = promptTokens + completionTokens,
        changedFiles = json.decodeFromString(changedFilesJson),
        errorText = errorText,
    )

    private companion object {
        // One shared Json instance, used to read and write changedFilesJson.
        val json = Json { ignoreUnknownKeys = true }
    }
}
