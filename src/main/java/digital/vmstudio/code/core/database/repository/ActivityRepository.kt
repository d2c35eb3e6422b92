/*
 * Writes and reads an activity log through ActivityDao. Writes and clearing run on the injected IO
 * dispatcher. Reading returns the DAO's Flow without switching dispatchers. Each recorded entry
 * gets a new random UUID and the wall-clock time at the moment it is written.
 */
package digital.vmstudio.code.core.database.repository

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.database.dao.ActivityDao
import digital.vmstudio.code.core.database.entity.ActivityCategory
import digital.vmstudio.code.core.database.entity.ActivityEntity
import digital.vmstudio.code.core.database.entity.ActivitySeverity
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

@Singleton
class ActivityRepository @Inject constructor(
    private val activityDao: ActivityDao,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * The limit defaults to 100 and goes to the DAO unchanged.
     */
    fun observeRecent(limit: Int = 100): Flow<List<ActivityEntity>> =
        activityDao.observeRecent(limit)

    /**
     * The optional ids are stored as the entry's related project, server and task. Severity is
     * INFO unless given.
     */
    suspend fun record(
        category: ActivityCategory,
        title: String,
        detail: String? = null,
        projectId: String? = null,
        serverId: String? = null,
        taskId: String? = null,
        severity: ActivitySeverity = ActivitySeverity.INFO,
    ): Unit = withContext(ioDispatcher) {
        // The timestamp is read on the IO dispatcher, so it is the write time, not the time of the
        // call.
        activityDao.insert(
            ActivityEntity(
                id = UUID.randomUUID().toString(),
                timestampMillis = System.currentTimeMillis(),
                category = category,
                severity = severity,
                title = title,
                detail = detail,
                projectId = projectId,
                serverId = serverId,
                taskId = taskId,
            ),
        )
    }

    /**
     * Suspends until the DAO's clear call returns.
     */
    suspend fun clearAll(): Unit = withContext(ioDispatcher) {
        activityDao.clear()
    }
}
