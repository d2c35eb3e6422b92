/*
 * Carries out FileCacheDao against a RoomDatabase in the form Room 2.7 generates: a read-only
 * query of one column.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Returns the localPath values of file_cache rows whose projectId matches, running one read-only
 * query outside a transaction. An unknown project gives an empty list.
 */
public class FileCacheDao_Impl(
  __db: RoomDatabase,
) : FileCacheDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun getLocalPathsForProject(projectId: String): List<String> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT localPath FROM file_cache WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        // Column 0 is localPath, the only selected column. Read indexes start at 0, while bind
        // indexes start at 1.
        _result.add(_stmt.getText(0))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
