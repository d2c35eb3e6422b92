/*
 * Carries out ToolExecutionDao against a RoomDatabase in the form Room 2.7 generates; the status
 * is stored as its constant name.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import digital.vmstudio.code.core.database.entity.ToolExecutionStatus
import kotlin.reflect.KClass

public class ToolExecutionDao_Impl(
  __db: RoomDatabase,
) : ToolExecutionDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun replaceStatus(from: ToolExecutionStatus, to: ToolExecutionStatus, timestamp: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE tool_execution SET status = ?, finishedAtMillis = ? WHERE status = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __ToolExecutionStatus_enumToString(to))
      _argIndex = 2
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 3
      _stmt.bindText(_argIndex, __ToolExecutionStatus_enumToString(from))
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun __ToolExecutionStatus_enumToString(_value: ToolExecutionStatus): String = when (_value) {
    ToolExecutionStatus.RUNNING -> "RUNNING"
    ToolExecutionStatus.COMPLETED -> "COMPLETED"
    ToolExecutionStatus.FAILED -> "FAILED"
    ToolExecutionStatus.INTERRUPTED -> "INTERRUPTED"
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
