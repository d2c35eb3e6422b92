/*
 * Declares queries on the `connector` table: a live list sorted by name, a lookup, an upsert and
 * a delete keyed by `id`, and an in-place status update.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import digital.vmstudio.code.core.database.entity.ConnectorEntity
import digital.vmstudio.code.core.database.entity.ConnectorStatus
import kotlinx.coroutines.flow.Flow

/**
 * Data source access for the `connector` table.
 */
@Dao
interface ConnectorDao {

    @Query("SELECT * FROM connector ORDER BY displayName ASC")
    fun observeAll(): Flow<List<ConnectorEntity>>

    /**
     * Returns null when no row has that `id`.
     */
    @Query("SELECT * FROM connector WHERE id = :id")
    suspend fun getById(id: String): ConnectorEntity?

    @Upsert
    suspend fun upsert(connector: ConnectorEntity)

    @Query("DELETE FROM connector WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * The `error` argument is written to the `lastErrorText` column, and passing null clears it.
     * If `id` matches no row, nothing changes.
     */
    @Query(
        "UPDATE connector SET status = :status, lastErrorText = :error WHERE id = :id",
    )
    suspend fun updateStatus(
        id: String,
        status: ConnectorStatus,
        error: String?,
    )
}
