/*
 * Implements the instruction DAO against a RoomDatabase by mapping each ProjectInstructionEntity
 * to seven columns, with scope stored as its enum name and isEnabled stored as 0 or 1. Upsert runs
 * the INSERT statement first and falls back to the UPDATE statement keyed by id, and both
 * statements bind the columns in the same order. The observe query is wrapped in a Flow that runs
 * again whenever project_instruction changes, and each row is decoded through the same enum
 * converters. Upserts and deletes run as suspending write transactions.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import digital.vmstudio.code.core.database.entity.ProjectInstructionEntity
import digital.vmstudio.code.core.database.entity.ProjectInstructionScope

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ProjectInstructionDao_Impl(
  __db: RoomDatabase,
) : ProjectInstructionDao {
  /**
   * Every query in this class borrows its connection from this database.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an INSERT statement with an UPDATE statement: upsert tries the insert first and runs the
   * update on the same row if the insert hits a unique-key conflict.
   */
  private val __upsertAdapterOfProjectInstructionEntity:
      EntityUpsertAdapter<ProjectInstructionEntity>
init {
    this.__db = __db
    this.__upsertAdapterOfProjectInstructionEntity = EntityUpsertAdapter<ProjectInstructionEntity>(object : EntityInsertAdapter<ProjectInstructionEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `project_instruction` (`id`,`projectId`,`scope`,`path`,`content`,`isEnabled`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)"

      // Binds placeholders 1 to 7 in the column order of the INSERT text, and binds a null
      // projectId as SQL NULL, which is what marks a row as shared in observeForProject.
      protected override fun bind(statement: SQLiteStatement, entity: ProjectInstructionEntity) {
        statement.bindText(1, entity.id)
        val _tmpProjectId: String? = entity.projectId
        if (_tmpProjectId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpProjectId)
        }
        statement.bindText(3, __ProjectInstructionScope_enumToString(entity.scope))
        statement.bindText(4, entity.path)
        statement.bindText(5, entity.content)
        // SQLite has no boolean type, so true is stored as 1 and false as 0, and the reader treats
        // any nonzero value as true.
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.updatedAtMillis)
      }
    }, object : EntityDeleteOrUpdateAdapter<ProjectInstructionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `project_instruction` SET `id` = ?,`projectId` = ?,`scope` = ?,`path` = ?,`content` = ?,`isEnabled` = ?,`updatedAtMillis` = ? WHERE `id` = ?"

      // Uses the same seven bindings as the insert, plus the id again at placeholder 8 for the
      // WHERE clause, so the row's own id both selects the row and rewrites it.
      protected override fun bind(statement: SQLiteStatement, entity: ProjectInstructionEntity) {
        statement.bindText(1, entity.id)
        val _tmpProjectId: String? = entity.projectId
        if (_tmpProjectId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpProjectId)
        }
        statement.bindText(3, __ProjectInstructionScope_enumToString(entity.scope))
        statement.bindText(4, entity.path)
        statement.bindText(5, entity.content)
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.updatedAtMillis)
        statement.bindText(8, entity.id)
      }
    })
  }

  /**
   * Runs as a writable transaction: false means not read-only and true means in a transaction.
   */
  public override suspend fun upsert(instruction: ProjectInstructionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfProjectInstructionEntity.upsert(_connection, instruction)
  }

  public override fun observeForProject(projectId: String): Flow<List<ProjectInstructionEntity>> {
    val _sql: String = "SELECT * FROM project_instruction WHERE projectId = ? OR projectId IS NULL ORDER BY scope ASC"
    // The table list tells Room what to watch, so any write to project_instruction makes this Flow
    // run the query again and emit a new list.
    return createFlow(__db, false, arrayOf("project_instruction")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        // Column positions are looked up by name on each run, so SELECT * still decodes correctly
        // if the column order differs; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<ProjectInstructionEntity> = mutableListOf()
        // step() returns false after the last row, so a query with no matches emits an empty list
        // rather than null.
        while (_stmt.step()) {
          val _item: ProjectInstructionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpScope: ProjectInstructionScope
          // Throws IllegalArgumentException if the stored text is not one of the four enum names.
          _tmpScope = __ProjectInstructionScope_stringToEnum(_stmt.getText(_columnIndexOfScope))
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _item = ProjectInstructionEntity(_tmpId,_tmpProjectId,_tmpScope,_tmpPath,_tmpContent,_tmpIsEnabled,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM project_instruction WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE; an id that matches no row changes nothing and raises
        // no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the enum name as text, so ORDER BY scope sorts alphabetically: DIRECTORY, GLOBAL,
   * PROJECT, WORKSPACE.
   */
  private fun __ProjectInstructionScope_enumToString(_value: ProjectInstructionScope): String = when (_value) {
    ProjectInstructionScope.GLOBAL -> "GLOBAL"
    ProjectInstructionScope.WORKSPACE -> "WORKSPACE"
    ProjectInstructionScope.PROJECT -> "PROJECT"
    ProjectInstructionScope.DIRECTORY -> "DIRECTORY"
  }

  /**
   * Reverses the mapping above, and any other stored text raises an exception that stops the whole
   * query run.
   */
  private fun __ProjectInstructionScope_stringToEnum(_value: String): ProjectInstructionScope = when (_value) {
    "GLOBAL" -> ProjectInstructionScope.GLOBAL
    "WORKSPACE" -> ProjectInstructionScope.WORKSPACE
    "PROJECT" -> ProjectInstructionScope.PROJECT
    "DIRECTORY" -> ProjectInstructionScope.DIRECTORY
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Returns no converter classes because the enum and the boolean are converted inline in this
     * class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
