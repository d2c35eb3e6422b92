/*
 * Carries out GitRepositoryDao against a RoomDatabase in the form Room 2.7 generates: the upsert
 * adapter pairs a full-row INSERT with an UPDATE keyed on id.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import digital.vmstudio.code.core.database.entity.GitRepositoryEntity
import kotlin.reflect.KClass

/**
 * Writes GitRepositoryEntity values into git_repository through a single upsert operation, binding
 * thirteen fields to columns in a fixed order that both adapter queries share. The insert binder
 * and the update binder differ only in the trailing id bound for the WHERE clause. Adding or
 * reordering a column therefore means editing both query strings and both binders together.
 * Nullable fields become SQL NULL, and the two Int counters are widened to Long for binding.
 */
public class GitRepositoryDao_Impl(
  __db: RoomDatabase,
) : GitRepositoryDao {
  private val __db: RoomDatabase
  /**
   * Built once in init. Its upsert tries the INSERT and falls back to the UPDATE when the row's id
   * is already taken.
   */
  private val __upsertAdapterOfGitRepositoryEntity: EntityUpsertAdapter<GitRepositoryEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfGitRepositoryEntity = EntityUpsertAdapter<GitRepositoryEntity>(object : EntityInsertAdapter<GitRepositoryEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `git_repository` (`id`,`projectId`,`workingTreePath`,`remoteName`,`remoteUrl`,`defaultBranch`,`currentBranch`,`credentialId`,`userName`,`userEmail`,`lastFetchedAtMillis`,`aheadCount`,`behindCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GitRepositoryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.workingTreePath)
        statement.bindText(4, entity.remoteName)
        // remoteUrl, currentBranch, credentialId, userName and userEmail may be null, so each goes
        // through bindNull when absent. The other text fields are non-null and are bound directly.
        val _tmpRemoteUrl: String? = entity.remoteUrl
        if (_tmpRemoteUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemoteUrl)
        }
        statement.bindText(6, entity.defaultBranch)
        val _tmpCurrentBranch: String? = entity.currentBranch
        if (_tmpCurrentBranch == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCurrentBranch)
        }
        val _tmpCredentialId: String? = entity.credentialId
        if (_tmpCredentialId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCredentialId)
        }
        val _tmpUserName: String? = entity.userName
        if (_tmpUserName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUserName)
        }
        val _tmpUserEmail: String? = entity.userEmail
        if (_tmpUserEmail == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpUserEmail)
        }
        statement.bindLong(11, entity.lastFetchedAtMillis)
        // The statement binds integers only as Long, so the Int counters are widened; for example,
        // an aheadCount of 3 is stored as 3L.
        statement.bindLong(12, entity.aheadCount.toLong())
        statement.bindLong(13, entity.behindCount.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<GitRepositoryEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `git_repository` SET `id` = ?,`projectId` = ?,`workingTreePath` = ?,`remoteName` = ?,`remoteUrl` = ?,`defaultBranch` = ?,`currentBranch` = ?,`credentialId` = ?,`userName` = ?,`userEmail` = ?,`lastFetchedAtMillis` = ?,`aheadCount` = ?,`behindCount` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GitRepositoryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.workingTreePath)
        statement.bindText(4, entity.remoteName)
        val _tmpRemoteUrl: String? = entity.remoteUrl
        if (_tmpRemoteUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemoteUrl)
        }
        statement.bindText(6, entity.defaultBranch)
        val _tmpCurrentBranch: String? = entity.currentBranch
        if (_tmpCurrentBranch == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCurrentBranch)
        }
        val _tmpCredentialId: String? = entity.credentialId
        if (_tmpCredentialId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCredentialId)
        }
        val _tmpUserName: String? = entity.userName
        if (_tmpUserName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUserName)
        }
        val _tmpUserEmail: String? = entity.userEmail
        if (_tmpUserEmail == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpUserEmail)
        }
        statement.bindLong(11, entity.lastFetchedAtMillis)
        statement.bindLong(12, entity.aheadCount.toLong())
        statement.bindLong(13, entity.behindCount.toLong())
        // Position 14 is the WHERE id and repeats the value at position 1. The update therefore
        // rewrites every column of the existing row but keeps its key.
        statement.bindText(14, entity.id)
      }
    })
  }

  /**
   * The arguments false and true mean a write run in a transaction, so the insert attempt and its
   * update fallback are applied as one unit.
   */
  public override suspend fun upsert(repository: GitRepositoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfGitRepositoryEntity.upsert(_connection, repository)
  }

  public companion object {
    /**
     * Returns an empty list because every field binds as text, null or integer, so no type
     * converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
