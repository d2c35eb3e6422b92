/*
 * Room access to the file_cache table: the local paths of a project's cached file copies.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface FileCacheDao {
    @Query("SELECT localPath FROM file_cache WHERE projectId = :projectId")
    suspend fun getLocalPathsForProject(projectId: String): List<String>
}
