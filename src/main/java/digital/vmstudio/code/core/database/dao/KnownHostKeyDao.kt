/*
 * Room access to the known_host_key table: the keys trusted for one host and port, and trusting
 * a key.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import digital.vmstudio.code.core.database.entity.KnownHostKeyEntity

@Dao
interface KnownHostKeyDao {
    @Query("SELECT * FROM known_host_key WHERE host = :host AND port = :port")
    suspend fun getForHost(host: String, port: Int): List<KnownHostKeyEntity>

    @Upsert
    suspend fun upsert(key: KnownHostKeyEntity)
}
