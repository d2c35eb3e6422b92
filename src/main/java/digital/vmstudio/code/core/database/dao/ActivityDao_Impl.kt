/*
 * Carries out the `ActivityDao` contract against a `RoomDatabase` using prepared SQLite
 * statements. Writes pass through an upsert adapter, which pairs an INSERT with an UPDATE keyed on
 * `id`. Reads build an `ActivityEntity` for each result row, mapping the two enum columns to and
 * from their constant names as text and mapping the four optional text columns to and from SQL
 * NULL. `insert` and `clear` run inside a write transaction. `observeRecent` returns a `Flow` that
 * re-runs its query whenever the `activity` table changes, so those writes reach any active
 * collector.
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
import digital.vmstudio.code.core.database.entity.ActivityCategory
import digital.vmstudio.code.core.database.entity.ActivityEntity
import digital.vmstudio.code.core.database.entity.ActivitySeverity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ArrayInDataClass", "CAST_NEVER_SUCCEEDS", "LocalVariableName", "MemberVisibilityCanBePrivate",
    "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName",
    "UNCHECKED_CAST", "UnusedImport", "USELESS_CAST", "LocalVariableName", "PrivatePropertyName", "ClassName")
public class ActivityDao_Impl(
  __db: RoomDatabase,
) : ActivityDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfActivityEntity: EntityUpsertAdapter<ActivityEntity>
  init {
    this.__db = __db
    // The upsert adapter tries the INSERT first; if that hits a uniqueness conflict on the key, it
    // runs the UPDATE for the same entity instead.
    this.__upsertAdapterOfActivityEntity = EntityUpsertAdapter<ActivityEntity>(object : EntityInsertAdapter<ActivityEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `activity` (`id`,`timestampMillis`,`category`,`severity`,`title`,`detail`,`projectId`,`serverId`,`taskId`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1 in the same order as the column list. For example,
      // `category` is bound at 3 as the text "SERVER", and a null `detail` is bound at 6 as SQL
      // NULL.
      protected override fun bind(statement: SQLiteStatement, entity: ActivityEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.timestampMillis)
        statement.bindText(3, __ActivityCategory_enumToString(entity.category))
        statement.bindText(4, __ActivitySeverity_enumToString(entity.severity))
        statement.bindText(5, entity.title)
        val _tmpDetail: String? = entity.detail
        if (_tmpDetail == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDetail)
        }
        val _tmpProjectId: String? = entity.projectId
        if (_tmpProjectId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpProjectId)
        }
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpServerId)
        }
        val _tmpTaskId: String? = entity.taskId
        if (_tmpTaskId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTaskId)
        }
      }
    }
    , object : EntityDeleteOrUpdateAdapter<ActivityEntity>() {
      // Both `SET id` and `WHERE id` receive the same value, so an update never changes the key
      // and only rewrites the other eight columns.
      protected override fun createQuery(): String = "UPDATE `activity` SET `id` = ?,`timestampMillis` = ?,`category` = ?,`severity` = ?,`title` = ?,`detail` = ?,`projectId` = ?,`serverId` = ?,`taskId` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ActivityEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.timestampMillis)
        statement.bindText(3, __ActivityCategory_enumToString(entity.category))
        statement.bindText(4, __ActivitySeverity_enumToString(entity.severity))
        statement.bindText(5, entity.title)
        val _tmpDetail: String? = entity.detail
        if (_tmpDetail == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDetail)
        }
        val _tmpProjectId: String? = entity.projectId
        if (_tmpProjectId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpProjectId)
        }
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpServerId)
        }
        val _tmpTaskId: String? = entity.taskId
        if (_tmpTaskId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTaskId)
        }
        // The tenth placeholder feeds the `WHERE` clause. Leaving it out would leave the WHERE
        // parameter unbound and the existing row would not be updated.
        statement.bindText(10, entity.id)
      }
    }
    )
  }

  /**
   * The arguments `false, true` mean a writable connection used inside a transaction. A failure
   * there leaves the table as it was.
   */
  public override suspend fun insert(activity: ActivityEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfActivityEntity.upsert(_connection, activity)
  }

  public override fun observeRecent(limit: Int): Flow<List<ActivityEntity>> {
    // SQLite reads a negative LIMIT as no limit. A limit of 0 yields an empty list, and a limit of
    // 20 over 50 rows yields the 20 largest `timestampMillis` values.
    val _sql: String = "SELECT * FROM activity ORDER BY timestampMillis DESC LIMIT ?"
    // The block is tied to the table name "activity", so it runs again and emits a fresh list
    // after every change to that table.
    return createFlow(__db, false, arrayOf("activity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up once, before the row loop. A column missing from the
        // result throws at this point instead of returning wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _result: MutableList<ActivityEntity> = mutableListOf()
        // Each `step()` moves to the next row and returns false once the rows are used up. A table
        // with no rows gives an empty list, never null.
        while (_stmt.step()) {
          val _item: ActivityEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpCategory: ActivityCategory
          // Stored text that matches no category name throws `IllegalArgumentException`, and the
          // exception reaches whoever is collecting the flow.
          _tmpCategory = __ActivityCategory_stringToEnum(_stmt.getText(_columnIndexOfCategory))
          val _tmpSeverity: ActivitySeverity
          _tmpSeverity = __ActivitySeverity_stringToEnum(_stmt.getText(_columnIndexOfSeverity))
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetail: String?
          if (_stmt.isNull(_columnIndexOfDetail)) {
            _tmpDetail = null
          } else {
            _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          }
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpTaskId: String?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          }
          // The constructor arguments follow the entity's parameter order, which is the same order
          // as the column lookups above.
          _item = ActivityEntity(_tmpId,_tmpTimestampMillis,_tmpCategory,_tmpSeverity,_tmpTitle,_tmpDetail,_tmpProjectId,_tmpServerId,_tmpTaskId)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in `finally`, so it is released even when a row fails to
        // convert.
        _stmt.close()
      }
    }
  }

  /**
   * The DELETE has no WHERE clause, so a single `step()` removes every row. It runs in a write
   * transaction like `insert`.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM activity"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every constant maps to its own name, which keeps the stored text equal to the values
   * `__ActivityCategory_stringToEnum` accepts. A new constant needs a matching branch in both
   * functions.
   */
  private fun __ActivityCategory_enumToString(_value: ActivityCategory): String = when (_value) {
    ActivityCategory.SERVER -> "SERVER"
    ActivityCategory.PROJECT -> "PROJECT"
    ActivityCategory.AI -> "AI"
    ActivityCategory.AGENT -> "AGENT"
    ActivityCategory.GIT -> "GIT"
    ActivityCategory.TRANSFER -> "TRANSFER"
    ActivityCategory.FILE -> "FILE"
    ActivityCategory.TERMINAL -> "TERMINAL"
    ActivityCategory.CONNECTOR -> "CONNECTOR"
    ActivityCategory.SECURITY -> "SECURITY"
    ActivityCategory.ERROR -> "ERROR"
  }

  /**
   * The stored text matches the constant name exactly; "WARNING" is read back as
   * `ActivitySeverity.WARNING`.
   */
  private fun __ActivitySeverity_enumToString(_value: ActivitySeverity): String = when (_value) {
    ActivitySeverity.INFO -> "INFO"
    ActivitySeverity.SUCCESS -> "SUCCESS"
    ActivitySeverity.WARNING -> "WARNING"
    ActivitySeverity.ERROR -> "ERROR"
  }

  /**
   * Matching is exact and case-sensitive, so a stored "server" throws instead of mapping to
   * `SERVER`.
   */
  private fun __ActivityCategory_stringToEnum(_value: String): ActivityCategory = when (_value) {
    "SERVER" -> ActivityCategory.SERVER
    "PROJECT" -> ActivityCategory.PROJECT
    "AI" -> ActivityCategory.AI
    "AGENT" -> ActivityCategory.AGENT
    "GIT" -> ActivityCategory.GIT
    "TRANSFER" -> ActivityCategory.TRANSFER
    "FILE" -> ActivityCategory.FILE
    "TERMINAL" -> ActivityCategory.TERMINAL
    "CONNECTOR" -> ActivityCategory.CONNECTOR
    "SECURITY" -> ActivityCategory.SECURITY
    "ERROR" -> ActivityCategory.ERROR
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Any text outside the four severity names throws, and that stops the read of the whole list.
   */
  private fun __ActivitySeverity_stringToEnum(_value: String): ActivitySeverity = when (_value) {
    "INFO" -> ActivitySeverity.INFO
    "SUCCESS" -> ActivitySeverity.SUCCESS
    "WARNING" -> ActivitySeverity.WARNING
    "ERROR" -> ActivitySeverity.ERROR
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * The list is empty because both enum columns are converted by the private functions above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
