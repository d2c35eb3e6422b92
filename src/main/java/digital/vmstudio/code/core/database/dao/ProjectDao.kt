/*
 * Declares the Room operations on project rows: upsert, live lists (all, by server, recently
 * opened), a live count per server, lookup by id, delete, and small updates of the opened time,
 * branch, favourite flag and colour.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import digital.vmstudio.code.core.database.entity.ProjectEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectDao {
    @Upsert
    suspend fun upsert(project: ProjectEntity)

    /** Favourites first, then the most recently opened, then by name. */
    @Query("SELECT * FROM project ORDER BY isFavorite DESC, lastOpenedAtMillis DESC, name ASC")
    fun observeAll(): Flow<List<ProjectEntity>>

    @Query("SELECT * FROM project WHERE id = :id")
    fun observeById(id: String): Flow<ProjectEntity?>

    @Query("SELECT * FROM project WHERE id = :id")
    suspend fun getById(id: String): ProjectEntity?

    @Query("SELECT * FROM project WHERE serverId = :serverId ORDER BY name ASC")
    fun observeByServer(serverId: String): Flow<List<ProjectEntity>>

    @Query("SELECT COUNT(*) FROM project WHERE serverId = :serverId")
    fun observeCountForServer(serverId: String): Flow<Int>

    /** Projects never opened (lastOpenedAtMillis 0) are left out. */
    @Query("SELECT * FROM project WHERE lastOpenedAtMillis > 0 ORDER BY lastOpenedAtMillis DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<ProjectEntity>>

    @Query("DELETE FROM project WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("UPDATE project SET lastOpenedAtMillis = :timestamp WHERE id = :id")
    suspend fun markOpened(id: String, timestamp: Long)

    @Query("UPDATE project SET branch = :branch, updatedAtMillis = :timestamp WHERE id = :id")
    suspend fun updateBranch(id: String, branch: String?, timestamp: Long)

    @Query("UPDATE project SET isFavorite = :favorite WHERE id = :id")
    suspend fun setFavorite(id: String, favorite: Boolean)

    @Query("UPDATE project SET colorHex = :colorHex, updatedAtMillis = :timestamp WHERE id = :id")
    suspend fun updateColor(id: String, colorHex: String?, timestamp: Long)
}
