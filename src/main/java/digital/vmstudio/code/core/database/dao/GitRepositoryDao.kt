/*
 * Declares the Room operations on git_repository rows: an upsert keyed by id.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Upsert
import digital.vmstudio.code.core.database.entity.GitRepositoryEntity

@Dao
interface GitRepositoryDao {
    @Upsert
    suspend fun upsert(repository: GitRepositoryEntity)
}
