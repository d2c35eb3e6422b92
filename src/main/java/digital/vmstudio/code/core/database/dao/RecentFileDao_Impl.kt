/*
 * Carries out RecentFileDao against a RoomDatabase in the form Room 2.7 generates: the upsert
 * adapter pairs a full-row INSERT with an UPDATE keyed on id, isPinned is stored as 0 or 1, and
 * the live list re-runs whenever the recent_file table changes.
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
import digital.vmstudio.code.core.database.entity.RecentFileEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements RecentFileDao over the given database. Writes run through performSuspending with
 * read-only off and a transaction on. The one read is a Flow that queries again whenever Room
 * reports the recent_file table changed.
 */
public class RecentFileDao_Impl(
  __db: RoomDatabase,
) : RecentFileDao {
  private val __db: RoomDatabase
  /**
   * Room's upsert adapter runs the INSERT first. If that fails on a key conflict, it runs the
   * UPDATE for the same entity instead, so one call either adds or overwrites a row.
   */
  private val __upsertAdapterOfRecentFileEntity: EntityUpsertAdapter<RecentFileEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfRecentFileEntity = EntityUpsertAdapter<RecentFileEntity>(object : EntityInsertAdapter<RecentFileEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `recent_file` (`id`,`projectId`,`path`,`lastOpenedAtMillis`,`cursorLine`,`cursorColumn`,`scrollOffset`,`isPinned`) VALUES (?,?,?,?,?,?,?,?)"

      // Positions 1 to 8 must follow the column order written in the INSERT above. Moving a column
      // there means moving its bind here too.
      protected override fun bind(statement: SQLiteStatement, entity: RecentFileEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.path)
        statement.bindLong(4, entity.lastOpenedAtMillis)
        statement.bindLong(5, entity.cursorLine.toLong())
        statement.bindLong(6, entity.cursorColumn.toLong())
        statement.bindLong(7, entity.scrollOffset.toLong())
        // Stores the flag as an integer: true becomes 1 and false becomes 0. The reader treats any
        // nonzero value as true.
        val _tmpIsPinned: Int = if (entity.isPinned) 1 else 0
        statement.bindLong(8, _tmpIsPinned.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<RecentFileEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `recent_file` SET `id` = ?,`projectId` = ?,`path` = ?,`lastOpenedAtMillis` = ?,`cursorLine` = ?,`cursorColumn` = ?,`scrollOffset` = ?,`isPinned` = ? WHERE `id` = ?"

      // Binds the same eight values as the INSERT, plus the id again for the WHERE clause. The SET
      // therefore writes the row's id back unchanged.
      protected override fun bind(statement: SQLiteStatement, entity: RecentFileEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.path)
        statement.bindLong(4, entity.lastOpenedAtMillis)
        statement.bindLong(5, entity.cursorLine.toLong())
        statement.bindLong(6, entity.cursorColumn.toLong())
        statement.bindLong(7, entity.scrollOffset.toLong())
        val _tmpIsPinned: Int = if (entity.isPinned) 1 else 0
        statement.bindLong(8, _tmpIsPinned.toLong())
        // Position 9 is the WHERE id, not a column value.
        statement.bindText(9, entity.id)
      }
    })
  }

  /**
   * Runs inside a write transaction, so the insert-or-update pair completes as one step.
   */
  public override suspend fun upsert(file: RecentFileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRecentFileEntity.upsert(_connection, file)
  }

  /**
   * The list holds the project's files, newest lastOpenedAtMillis first, and at most `limit` of
   * them. With 30 rows and a limit of 20, the 20 most recently opened come back. A negative limit
   * means no limit in SQLite.
   */
  public override fun observeForProject(projectId: String, limit: Int): Flow<List<RecentFileEntity>> {
    val _sql: String = "SELECT * FROM recent_file WHERE projectId = ? ORDER BY lastOpenedAtMillis DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("recent_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up once, before stepping. getColumnIndexOrThrow throws if a
        // column is absent from the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfLastOpenedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAtMillis")
        val _columnIndexOfCursorLine: Int = getColumnIndexOrThrow(_stmt, "cursorLine")
        val _columnIndexOfCursorColumn: Int = getColumnIndexOrThrow(_stmt, "cursorColumn")
        val _columnIndexOfScrollOffset: Int = getColumnIndexOrThrow(_stmt, "scrollOffset")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _result: MutableList<RecentFileEntity> = mutableListOf()
        // Each step moves onto the next row. When no row matches, the loop never runs and an empty
        // list is emitted.
        while (_stmt.step()) {
          val _item: RecentFileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpLastOpenedAtMillis: Long
          _tmpLastOpenedAtMillis = _stmt.getLong(_columnIndexOfLastOpenedAtMillis)
          val _tmpCursorLine: Int
          // The integer columns are read as Long and narrowed to Int to fit the entity's fields.
          _tmpCursorLine = _stmt.getLong(_columnIndexOfCursorLine).toInt()
          val _tmpCursorColumn: Int
          _tmpCursorColumn = _stmt.getLong(_columnIndexOfCursorColumn).toInt()
          val _tmpScrollOffset: Int
          _tmpScrollOffset = _stmt.getLong(_columnIndexOfScrollOffset).toInt()
          val _tmpIsPinned: Boolean
          // Any nonzero stored value reads as pinned.
          _tmpIsPinned = _stmt.getLong(_columnIndexOfIsPinned).toInt() != 0
          _item = RecentFileEntity(_tmpId,_tmpProjectId,_tmpPath,_tmpLastOpenedAtMillis,_tmpCursorLine,_tmpCursorColumn,_tmpScrollOffset,_tmpIsPinned)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the row whose project and path both match. When nothing matches, the call changes
   * nothing.
   */
  public override suspend fun remove(projectId: String, path: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recent_file WHERE projectId = ? AND path = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      _argIndex = 2
      _stmt.bindText(_argIndex, path)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps the `keep` most recently opened paths of the project and deletes its other rows. With 12
   * rows and keep 10, the two oldest go. With keep 0, the subquery is empty, so NOT IN holds for
   * every row and all of the project's rows are deleted. A negative keep removes no limit, so
   * nothing is deleted.
   */
  public override suspend fun trim(projectId: String, keep: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        DELETE FROM recent_file
        WHERE projectId = ? AND path NOT IN (
            SELECT path FROM recent_file WHERE projectId = ?
            ORDER BY lastOpenedAtMillis DESC LIMIT ?
        )
        """
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // projectId is bound twice because the outer DELETE and the inner SELECT each filter on it.
      _stmt.bindText(_argIndex, projectId)
      _argIndex = 2
      _stmt.bindText(_argIndex, projectId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, keep.toLong())
      // A single step executes the whole DELETE.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are needed because the boolean is mapped inline.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
