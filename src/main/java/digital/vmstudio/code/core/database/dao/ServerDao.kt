/*
 * Room access to the server and server_group tables: the server list by name, the groups by sort
 * order, one server by id, and the writes the server repository makes.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import digital.vmstudio.code.core.database.entity.ServerEntity
import digital.vmstudio.code.core.database.entity.ServerGroupEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ServerDao {
    @Query("SELECT * FROM server ORDER BY name COLLATE NOCASE")
    fun observeAll(): Flow<List<ServerEntity>>

    @Query("SELECT * FROM server_group ORDER BY sortOrder, name")
    fun observeGroups(): Flow<List<ServerGroupEntity>>

    @Query("SELECT * FROM server WHERE id = :id")
    suspend fun getById(id: String): ServerEntity?

    @Upsert
    suspend fun upsert(server: ServerEntity)

    @Query("DELETE FROM server WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("UPDATE server SET lastConnectedAtMillis = :timestamp WHERE id = :id")
    suspend fun markConnected(id: String, timestamp: Long)
}
