/*
 * Declares the Room operations on transfer rows: moving every transfer in one status to another.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import digital.vmstudio.code.core.database.entity.TransferStatus

@Dao
interface TransferDao {
    @Query("UPDATE transfer SET status = :to, updatedAtMillis = :timestamp WHERE status = :from")
    suspend fun replaceStatus(from: TransferStatus, to: TransferStatus, timestamp: Long)
}
