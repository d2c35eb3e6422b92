/*
 * Carries out TransferDao against a RoomDatabase in the form Room 2.7 generates; the status is
 * stored as its constant name.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import digital.vmstudio.code.core.database.entity.TransferStatus
import kotlin.reflect.KClass

/**
 * Implements TransferDao. The database is kept only for replaceStatus.
 */
public class TransferDao_Impl(
  __db: RoomDatabase,
) : TransferDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * In one transaction, every transfer whose status equals `from` takes `to` and updatedAtMillis =
   * timestamp. When no row matches, nothing changes.
   */
  public override suspend fun replaceStatus(from: TransferStatus, to: TransferStatus, timestamp: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE transfer SET status = ?, updatedAtMillis = ? WHERE status = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // `to` fills the first placeholder because SET precedes WHERE in the SQL.
      _stmt.bindText(_argIndex, __TransferStatus_enumToString(to))
      _argIndex = 2
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 3
      _stmt.bindText(_argIndex, __TransferStatus_enumToString(from))
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps each constant to its own name. The exhaustive when needs a branch for any constant added
   * to TransferStatus.
   */
  private fun __TransferStatus_enumToString(_value: TransferStatus): String = when (_value) {
    TransferStatus.ACTIVE -> "ACTIVE"
    TransferStatus.COMPLETED -> "COMPLETED"
    TransferStatus.FAILED -> "FAILED"
    TransferStatus.INTERRUPTED -> "INTERRUPTED"
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
