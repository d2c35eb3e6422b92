/*
 * Declares the Room operations on project_instruction rows: insert-or-update by key, a live query
 * for one project plus the shared rows, and deletion by id.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import digital.vmstudio.code.core.database.entity.ProjectInstructionEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectInstructionDao {
    @Upsert
    suspend fun upsert(instruction: ProjectInstructionEntity)

    /**
     * A row with a null projectId matches every project, so shared instructions come back
     * alongside that project's own instructions.
     */
    @Query("SELECT * FROM project_instruction WHERE projectId = :projectId OR projectId IS NULL ORDER BY scope ASC")
    fun observeForProject(projectId: String): Flow<List<ProjectInstructionEntity>>

    @Query("DELETE FROM project_instruction WHERE id = :id")
    suspend fun deleteById(id: String)
}
