/*
 * ProjectRepository on the project table. The table's serverId column is a foreign key to the
 * server table, so a project's server id goes there only when it names a saved server (a REMOTE_SSH
 * project); the phone's pseudo id "local" is kept as a LOCAL project with no server row, its path
 * in localTreeUri, and no server at all as a CONNECTOR project (a GitHub or hub path). Any other id
 * is refused. Deleting a project also deletes the cached copies of its files.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.common.result.vmCatching
import digital.vmstudio.code.core.database.dao.FileCacheDao
import digital.vmstudio.code.core.database.dao.ProjectDao
import digital.vmstudio.code.core.database.dao.ServerDao
import digital.vmstudio.code.core.database.entity.ProjectEntity
import digital.vmstudio.code.core.database.entity.ProjectLocation
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

@Singleton
class DefaultProjectRepository @Inject constructor(
    private val projectDao: ProjectDao,
    private val serverDao: ServerDao,
    private val fileCacheDao: FileCacheDao,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) : ProjectRepository {
    override fun observeAll(): Flow<List<Project>> = projectDao.observeAll().map { rows -> rows.map { it.toProject() } }

    override suspend fun get(id: String): Project? = withContext(ioDispatcher) { projectDao.getById(id)?.toProject() }

    override suspend fun create(
        name: String,
        serverId: String?,
        remotePath: String,
        description: String,
        branch: String?,
        runtime: String?,
        environment: ServerEnvironment,
        packageManager: String?,
    ): VmResult<String> = withContext(ioDispatcher) {
        val location = locate(serverId) ?: return@withContext unknownServer(serverId)
        val now = System.currentTimeMillis()
        val entity = ProjectEntity(
            id = UUID.randomUUID().toString(),
            name = name,
            description = description,
            location = location,
            serverId = serverId.takeIf { location == ProjectLocation.REMOTE_SSH },
            remotePath = remotePath.takeUnless { location == ProjectLocation.LOCAL },
            localTreeUri = remotePath.takeIf { location == ProjectLocation.LOCAL },
            projectTypeId = runtime ?: "generic",
            branch = branch,
            environment = environment,
            techStackJson = "[]",
            excludedPathsJson = "[]",
            sensitivePathsJson = "[]",
            packageManager = packageManager,
            runtime = runtime,
            framework = null,
            colorHex = null,
            isFavorite = false,
            createdAtMillis = now,
            updatedAtMillis = now,
            lastOpenedAtMillis = 0,
        )
        vmCatching {
            projectDao.upsert(entity)
            entity.id
        }
    }

    /** Writes the project's fields over its stored row; colour, stack JSON and timestamps stay. */
    override suspend fun update(project: Project): VmResult<Unit> = withContext(ioDispatcher) {
        val stored = projectDao.getById(project.id)
            ?: return@withContext VmResult.Failure(VmError.NotFound("Project not found", "No saved project has the id ${project.id}."))
        val location = locate(project.serverId) ?: return@withContext unknownServer(project.serverId)
        vmCatching {
            projectDao.upsert(
                stored.copy(
                    name = project.name,
                    description = project.description,
                    location = location,
                    serverId = project.serverId.takeIf { location == ProjectLocation.REMOTE_SSH },
                    remotePath = project.remotePath.takeUnless { location == ProjectLocation.LOCAL },
                    localTreeUri = project.remotePath.takeIf { location == ProjectLocation.LOCAL },
                    projectTypeId = project.projectTypeId,
                    branch = project.branch,
                    runtime = project.runtime,
                    packageManager = project.packageManager,
                    isFavorite = project.isFavorite,
                    updatedAtMillis = System.currentTimeMillis(),
                ),
            )
        }
    }

    override suspend fun updateColor(id: String, colorHex: String?) = withContext(ioDispatcher) {
        projectDao.updateColor(id, colorHex, System.currentTimeMillis())
    }

    override suspend fun markOpened(id: String) = withContext(ioDispatcher) {
        projectDao.markOpened(id, System.currentTimeMillis())
    }

    override suspend fun setFavorite(id: String, favorite: Boolean) = withContext(ioDispatcher) {
        projectDao.setFavorite(id, favorite)
    }

    override suspend fun delete(id: String): VmResult<Unit> = withContext(ioDispatcher) {
        vmCatching {
            val cachedCopies = fileCacheDao.getLocalPathsForProject(id)
            projectDao.deleteById(id)
            cachedCopies.forEach { File(it).delete() }
        }
    }

    /** Where a project on [serverId] lives, or null when the id names no saved server. */
    private suspend fun locate(serverId: String?): ProjectLocation? = when {
        serverId == RemoteFileSystem.LOCAL_SERVER_ID -> ProjectLocation.LOCAL
        serverId == null -> ProjectLocation.CONNECTOR
        serverDao.getById(serverId) != null -> ProjectLocation.REMOTE_SSH
        else -> null
    }

    private fun unknownServer(serverId: String?) =
        VmResult.Failure(VmError.NotFound("Server not found", "No saved server has the id $serverId."))

    private fun ProjectEntity.toProject() = Project(
        id = id,
        name = name,
        description = description,
        location = location,
        serverId = serverId ?: RemoteFileSystem.LOCAL_SERVER_ID.takeIf { location == ProjectLocation.LOCAL },
        remotePath = remotePath ?: localTreeUri.orEmpty(),
        projectTypeId = projectTypeId,
        branch = branch,
        runtime = runtime,
        packageManager = packageManager,
        isFavorite = isFavorite,
        colorHex = colorHex,
    )
}
