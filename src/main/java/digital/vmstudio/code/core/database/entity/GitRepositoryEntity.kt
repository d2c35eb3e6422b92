/*
 * The git state of one project: working tree, remote, default and current branch, credential id,
 * commit identity, when it was last fetched and how far it is ahead of and behind the remote.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "git_repository",
    foreignKeys = [
        ForeignKey(
            entity = ProjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["projectId"], unique = true)],
)
data class GitRepositoryEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    val workingTreePath: String,
    val remoteName: String,
    val remoteUrl: String?,
    val defaultBranch: String,
    val currentBranch: String?,
    val credentialId: String? = null,
    val userName: String? = null,
    val userEmail: String? = null,
    val lastFetchedAtMillis: Long = 0,
    val aheadCount: Int = 0,
    val behindCount: Int = 0,
)
