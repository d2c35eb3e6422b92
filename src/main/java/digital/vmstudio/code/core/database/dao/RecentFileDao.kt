/*
 * Declares the Room operations on recent_file rows, which are keyed per project and path:
 * recording an opened file, a live newest-first list capped at limit rows, removing one entry, and
 * pruning older entries.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import digital.vmstudio.code.core.database.entity.RecentFileEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface RecentFileDao {
    @Upsert
    suspend fun upsert(file: RecentFileEntity)

    /**
     * The default of 50 applies only to Kotlin callers; in SQLite a negative LIMIT means no cap at
     * all.
     */
    @Query("SELECT * FROM recent_file WHERE projectId = :projectId ORDER BY lastOpenedAtMillis DESC LIMIT :limit")
    fun observeForProject(projectId: String, limit: Int = 50): Flow<List<RecentFileEntity>>

    @Query("DELETE FROM recent_file WHERE projectId = :projectId AND path = :path")
    suspend fun remove(projectId: String, path: String)

    // Keeps only the `keep` most recently opened files of the project.
    @Query(
        """
        DELETE FROM recent_file
        WHERE projectId = :projectId AND path NOT IN (
            SELECT path FROM recent_file WHERE projectId = :projectId
            ORDER BY lastOpenedAtMillis DESC LIMIT :keep
        )
        """,
    )
    suspend fun trim(projectId: String, keep: Int)
}
