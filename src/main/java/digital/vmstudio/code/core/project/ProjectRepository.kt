/*
 * The saved projects: a live list, one by id, and creating, updating, colouring, opening,
 * favouriting and deleting them.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import kotlinx.coroutines.flow.Flow

interface ProjectRepository {
    /** Favourites first, then the most recently opened, then by name. */
    fun observeAll(): Flow<List<Project>>

    suspend fun get(id: String): Project?

    /** Saves a new project and returns its id. */
    suspend fun create(
        name: String,
        serverId: String?,
        remotePath: String,
        description: String = "",
        branch: String? = null,
        runtime: String? = null,
        environment: ServerEnvironment = ServerEnvironment.UNSPECIFIED,
        packageManager: String? = null,
    ): VmResult<String>

    suspend fun update(project: Project): VmResult<Unit>

    suspend fun updateColor(id: String, colorHex: String?)

    suspend fun markOpened(id: String)

    suspend fun setFavorite(id: String, favorite: Boolean)

    suspend fun delete(id: String): VmResult<Unit>
}
