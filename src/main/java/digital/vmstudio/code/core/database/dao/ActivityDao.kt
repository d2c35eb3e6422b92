/*
 * Declares the feed queries on the `activity` table: a live newest-first view capped at a row
 * count, an upsert keyed by `id`, and a wipe of every row.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import digital.vmstudio.code.core.database.entity.ActivityEntity
import kotlinx.coroutines.flow.Flow

/**
 * Activity feed access for the `activity` table.
 */
@Dao
interface ActivityDao {

    /** Most recent activity first, bounded by [limit]. */
    @Query("SELECT * FROM activity ORDER BY timestampMillis DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<ActivityEntity>>

    /**
     * Writing an existing `id` again replaces that row's fields rather than adding a second row.
     */
    @Upsert
    suspend fun insert(activity: ActivityEntity)

    /**
     * Removes all rows, so any running `observeRecent` stream re-emits an empty list.
     */
    @Query("DELETE FROM activity")
    suspend fun clear()
}
