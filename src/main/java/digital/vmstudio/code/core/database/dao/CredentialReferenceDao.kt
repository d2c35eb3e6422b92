/*
 * Declares Room queries for credential_reference: an observed list ordered oldest first, lookup
 * and deletion by id, insert-or-update by key, and a full wipe.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import digital.vmstudio.code.core.database.entity.CredentialReferenceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CredentialReferenceDao {
    @Query("SELECT * FROM credential_reference ORDER BY createdAtMillis ASC")
    fun observeAll(): Flow<List<CredentialReferenceEntity>>

    @Query("SELECT * FROM credential_reference WHERE id = :id")
    suspend fun getById(id: String): CredentialReferenceEntity?

    @Upsert
    suspend fun upsert(reference: CredentialReferenceEntity)

    @Query("DELETE FROM credential_reference WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Deletes every row, after which observeAll collectors receive an empty list.
     */
    @Query("DELETE FROM credential_reference")
    suspend fun clear()
}
