/*
 * Carries out ToolExecutionDao against a RoomDatabase in the form Room 2.7 generates; the status
 * is stored as its constant name.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import digital.vmstudio.code.core.database.entity.ToolExecutionEntity
import digital.vmstudio.code.core.database.entity.ToolExecutionStatus
import kotlin.reflect.KClass

/**
 * Implements ToolExecutionDao. Reads run read-only through performSuspending, and writes run in a
 * transaction. COLUMNS fixes both the SQL column order and the positions bound in __bind.
 */
public class ToolExecutionDao_Impl(
  __db: RoomDatabase,
) : ToolExecutionDao {
  private val __db: RoomDatabase

  /**
   * Inserts first and switches to the UPDATE when the insert hits a key conflict.
   */
  private val __upsertAdapterOfToolExecutionEntity: EntityUpsertAdapter<ToolExecutionEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfToolExecutionEntity = EntityUpsertAdapter<ToolExecutionEntity>(object :
        EntityInsertAdapter<ToolExecutionEntity>() {
      // Builds an INSERT over the 14 names in COLUMNS with 14 placeholders.
      protected override fun createQuery(): String = "INSERT INTO `tool_execution` (" +
        COLUMNS.joinToString(",") { "`$it`" } + ") VALUES (" + COLUMNS.joinToString(",") { "?" } + ")"

      protected override fun bind(statement: SQLiteStatement, entity: ToolExecutionEntity) = __bind(statement, entity)
    }, object : EntityDeleteOrUpdateAdapter<ToolExecutionEntity>() {
      protected override fun createQuery(): String = "UPDATE `tool_execution` SET " +
        COLUMNS.joinToString(",") { "`$it` = ?" } + " WHERE `id` = ?"

      // Reuses positions 1 to 14 from __bind, then binds the id at position 15 for WHERE `id` = ?.
      protected override fun bind(statement: SQLiteStatement, entity: ToolExecutionEntity) {
        __bind(statement, entity)
        statement.bindText(COLUMNS.size + 1, entity.id)
      }
    })
  }

  /**
   * Returns the conversation's tool calls, oldest start first. It returns an empty list when the
   * conversation has none.
   */
  public override suspend fun getForConversation(conversationId: String): List<ToolExecutionEntity> =
    performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement =
        _connection.prepare("SELECT * FROM tool_execution WHERE conversationId = ? ORDER BY startedAtMillis ASC")
      try {
        _stmt.bindText(1, conversationId)
        __read(_stmt)
      } finally {
        _stmt.close()
      }
    }

  /**
   * Collects every matching row through __read and keeps the first one. It is null when no row has
   * this id.
   */
  public override suspend fun getById(id: String): ToolExecutionEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM tool_execution WHERE id = ?")
    try {
      _stmt.bindText(1, id)
      __read(_stmt).firstOrNull()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun upsert(execution: ToolExecutionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfToolExecutionEntity.upsert(_connection, execution)
  }

  /**
   * Positions must follow COLUMNS. The local text helper writes SQL NULL for null strings, which
   * the nullable fields rely on.
   */
  private fun __bind(statement: SQLiteStatement, entity: ToolExecutionEntity) {
    fun text(index: Int, value: String?) = if (value == null) statement.bindNull(index) else statement.bindText(index, value)
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.conversationId)
    text(3, entity.messageId)
    text(4, entity.taskId)
    statement.bindText(5, entity.toolName)
    text(6, entity.providerCallId)
    statement.bindText(7, entity.argumentsJson)
    statement.bindText(8, __ToolExecutionStatus_enumToString(entity.status))
    text(9, entity.resultText)
    text(10, entity.errorText)
    // The boolean is stored as 1 or 0, and __read treats any nonzero value as true.
    statement.bindLong(11, if (entity.requiresApproval) 1L else 0L)
    statement.bindText(12, entity.riskLevel)
    statement.bindLong(13, entity.startedAtMillis)
    statement.bindLong(14, entity.finishedAtMillis)
  }

  /**
   * Steps through all remaining rows, looking up column positions once per call. Columns read with
   * !! must hold text, because a NULL there throws NullPointerException.
   */
  private fun __read(_stmt: SQLiteStatement): List<ToolExecutionEntity> {
    val _index = COLUMNS.associateWith { getColumnIndexOrThrow(_stmt, it) }
    fun text(column: String): String? = _index.getValue(column).let { if (_stmt.isNull(it)) null else _stmt.getText(it) }
    fun long(column: String): Long = _stmt.getLong(_index.getValue(column))
    val _result = mutableListOf<ToolExecutionEntity>()
    while (_stmt.step()) {
      _result += ToolExecutionEntity(
        text("id")!!, text("conversationId")!!, text("messageId"), text("taskId"), text("toolName")!!,
        text("providerCallId"), text("argumentsJson")!!, ToolExecutionStatus.valueOf(text("status")!!),
        text("resultText"), text("errorText"), long("requiresApproval") != 0L, text("riskLevel")!!,
        long("startedAtMillis"), long("finishedAtMillis"),
      )
    }
    return _result
  }

  /**
   * Bulk transition in one transaction. Every row whose status equals `from` gets `to` and
   * finishedAtMillis = timestamp. With from RUNNING and to INTERRUPTED, all running calls are
   * closed at once. When no row matches, nothing changes.
   */
  public override suspend fun replaceStatus(from: ToolExecutionStatus, to: ToolExecutionStatus, timestamp: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE tool_execution SET status = ?, finishedAtMillis = ? WHERE status = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // `to` is bound first because the SET clause comes before the WHERE in the SQL.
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

  /**
   * The strings equal the constant names, so ToolExecutionStatus.valueOf in __read reverses this
   * mapping. Because the when is exhaustive, a new constant must get a branch here before the code
   * builds.
   */
  private fun __ToolExecutionStatus_enumToString(_value: ToolExecutionStatus): String = when (_value) {
    ToolExecutionStatus.RUNNING -> "RUNNING"
    ToolExecutionStatus.COMPLETED -> "COMPLETED"
    ToolExecutionStatus.FAILED -> "FAILED"
    ToolExecutionStatus.INTERRUPTED -> "INTERRUPTED"
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * This is the column order used by both upsert statements and by __bind.
     */
    private val COLUMNS = listOf(
      "id", "conversationId", "messageId", "taskId", "toolName", "providerCallId", "argumentsJson", "status",
      "resultText", "errorText", "requiresApproval", "riskLevel", "startedAtMillis", "finishedAtMillis",
    )
  }
}
