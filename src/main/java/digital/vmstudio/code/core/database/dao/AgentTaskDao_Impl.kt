/*
 * Carries out AgentTaskDao against a RoomDatabase in the form Room 2.7 generates: status and
 * priority are stored as their constant names, the upsert adapter pairs a full-row INSERT with an
 * UPDATE keyed on id, and the live list re-runs whenever the agent_task table changes.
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
import digital.vmstudio.code.core.database.entity.AgentTaskEntity
import digital.vmstudio.code.core.database.entity.AgentTaskStatus
import digital.vmstudio.code.core.database.entity.TaskPriority
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the database whose connections every method here borrows; reads and writes alike go
 * through __db, either as a one-shot suspending call or as a Flow.
 */
public class AgentTaskDao_Impl(
  __db: RoomDatabase,
) : AgentTaskDao {
  private val __db: RoomDatabase
  /**
   * Built once in init and reused by every upsert call. It runs the INSERT first and, when that
   * insert hits a unique-constraint conflict, runs the UPDATE for the same entity instead.
   */
  private val __upsertAdapterOfAgentTaskEntity: EntityUpsertAdapter<AgentTaskEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfAgentTaskEntity = EntityUpsertAdapter<AgentTaskEntity>(object : EntityInsertAdapter<AgentTaskEntity>() {
      // The sixteen placeholders must be bound in exactly this order: position 6 is status, 7 is
      // priority, and 14 to 16 are the three timestamps.
      protected override fun createQuery(): String =
          "INSERT INTO `agent_task` (`id`,`projectId`,`conversationId`,`title`,`description`,`status`,`priority`,`changedFilesJson`,`iterationCount`,`commandCount`,`promptTokens`,`completionTokens`,`errorText`,`createdAtMillis`,`updatedAtMillis`,`completedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AgentTaskEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        // conversationId and errorText are the only nullable fields, so only they get a NULL
        // branch; every other field is bound directly.
        val _tmpConversationId: String? = entity.conversationId
        if (_tmpConversationId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpConversationId)
        }
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.description)
        // Enums are stored as their constant names; for example, AgentTaskStatus.RUNNING is stored
        // as the text RUNNING, which is also what replaceStatus compares against.
        statement.bindText(6, __AgentTaskStatus_enumToString(entity.status))
        statement.bindText(7, __TaskPriority_enumToString(entity.priority))
        statement.bindText(8, entity.changedFilesJson)
        // The Int counters are widened to Long for binding and narrowed back with toInt when read.
        statement.bindLong(9, entity.iterationCount.toLong())
        statement.bindLong(10, entity.commandCount.toLong())
        statement.bindLong(11, entity.promptTokens)
        statement.bindLong(12, entity.completionTokens)
        val _tmpErrorText: String? = entity.errorText
        if (_tmpErrorText == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpErrorText)
        }
        statement.bindLong(14, entity.createdAtMillis)
        statement.bindLong(15, entity.updatedAtMillis)
        statement.bindLong(16, entity.completedAtMillis)
      }
    }, object : EntityDeleteOrUpdateAdapter<AgentTaskEntity>() {
      // Rewrites every column, the key included, and matches the row by id through the seventeenth
      // placeholder.
      protected override fun createQuery(): String =
          "UPDATE `agent_task` SET `id` = ?,`projectId` = ?,`conversationId` = ?,`title` = ?,`description` = ?,`status` = ?,`priority` = ?,`changedFilesJson` = ?,`iterationCount` = ?,`commandCount` = ?,`promptTokens` = ?,`completionTokens` = ?,`errorText` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ?,`completedAtMillis` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AgentTaskEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        val _tmpConversationId: String? = entity.conversationId
        if (_tmpConversationId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpConversationId)
        }
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.description)
        statement.bindText(6, __AgentTaskStatus_enumToString(entity.status))
        statement.bindText(7, __TaskPriority_enumToString(entity.priority))
        statement.bindText(8, entity.changedFilesJson)
        statement.bindLong(9, entity.iterationCount.toLong())
        statement.bindLong(10, entity.commandCount.toLong())
        statement.bindLong(11, entity.promptTokens)
        statement.bindLong(12, entity.completionTokens)
        val _tmpErrorText: String? = entity.errorText
        if (_tmpErrorText == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpErrorText)
        }
        statement.bindLong(14, entity.createdAtMillis)
        statement.bindLong(15, entity.updatedAtMillis)
        statement.bindLong(16, entity.completedAtMillis)
        // The same id is bound to both the SET and the WHERE, so the update targets the row with
        // this entity's id and leaves its key as it was.
        statement.bindText(17, entity.id)
      }
    })
  }

  public override fun observeForProject(projectId: String): Flow<List<AgentTaskEntity>> {
    val _sql: String = "SELECT * FROM agent_task WHERE projectId = ? ORDER BY createdAtMillis DESC"
    // createFlow watches the agent_task table. The query runs once on collection and again after
    // each committed change to that table, emitting the full new list each time, whichever project
    // the change touched.
    return createFlow(__db, false, arrayOf("agent_task")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        __readAgentTasks(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ordered by last update rather than creation. A task whose status changes moves to the top of
   * this list but keeps its place in observeForProject's list.
   */
  public override fun observeAll(): Flow<List<AgentTaskEntity>> {
    val _sql: String = "SELECT * FROM agent_task ORDER BY updatedAtMillis DESC"
    return createFlow(__db, false, arrayOf("agent_task")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readAgentTasks(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only and outside a transaction. It reuses the list reader and keeps the first row, giving
   * null when no row has this id.
   */
  public override suspend fun getById(id: String): AgentTaskEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM agent_task WHERE id = ?")
    try {
      _stmt.bindText(1, id)
      __readAgentTasks(_stmt).firstOrNull()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Shared by all three queries, which all select every column. Each column index is looked up by
   * name once before stepping, and a missing column throws before any row is read.
   */
  private fun __readAgentTasks(_stmt: SQLiteStatement): List<AgentTaskEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
    val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
    val _columnIndexOfChangedFilesJson: Int = getColumnIndexOrThrow(_stmt, "changedFilesJson")
    val _columnIndexOfIterationCount: Int = getColumnIndexOrThrow(_stmt, "iterationCount")
    val _columnIndexOfCommandCount: Int = getColumnIndexOrThrow(_stmt, "commandCount")
    val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
    val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
    val _columnIndexOfErrorText: Int = getColumnIndexOrThrow(_stmt, "errorText")
    val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
    val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
    val _columnIndexOfCompletedAtMillis: Int = getColumnIndexOrThrow(_stmt, "completedAtMillis")
    val _result: MutableList<AgentTaskEntity> = mutableListOf()
    // Each step yields one row, in the order the SQL asked for; an empty result leaves the list
    // empty rather than returning null.
    while (_stmt.step()) {
      val _item: AgentTaskEntity
      val _tmpId: String
      _tmpId = _stmt.getText(_columnIndexOfId)
      val _tmpProjectId: String
      _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
      val _tmpConversationId: String?
      if (_stmt.isNull(_columnIndexOfConversationId)) {
        _tmpConversationId = null
      } else {
        _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
      }
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpDescription: String
      _tmpDescription = _stmt.getText(_columnIndexOfDescription)
      val _tmpStatus: AgentTaskStatus
      // A stored status or priority text that matches no constant throws, so one bad row fails the
      // whole read, including a Flow emission.
      _tmpStatus = __AgentTaskStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
      val _tmpPriority: TaskPriority
      _tmpPriority = __TaskPriority_stringToEnum(_stmt.getText(_columnIndexOfPriority))
      val _tmpChangedFilesJson: String
      _tmpChangedFilesJson = _stmt.getText(_columnIndexOfChangedFilesJson)
      val _tmpIterationCount: Int
      _tmpIterationCount = _stmt.getLong(_columnIndexOfIterationCount).toInt()
      val _tmpCommandCount: Int
      _tmpCommandCount = _stmt.getLong(_columnIndexOfCommandCount).toInt()
      val _tmpPromptTokens: Long
      _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens)
      val _tmpCompletionTokens: Long
      _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens)
      val _tmpErrorText: String?
      if (_stmt.isNull(_columnIndexOfErrorText)) {
        _tmpErrorText = null
      } else {
        _tmpErrorText = _stmt.getText(_columnIndexOfErrorText)
      }
      val _tmpCreatedAtMillis: Long
      _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
      val _tmpUpdatedAtMillis: Long
      _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
      val _tmpCompletedAtMillis: Long
      _tmpCompletedAtMillis = _stmt.getLong(_columnIndexOfCompletedAtMillis)
      // The arguments are positional, so their order must follow AgentTaskEntity's constructor; a
      // swap of two same-typed fields, such as two of the timestamps, would still compile.
      _item = AgentTaskEntity(_tmpId,_tmpProjectId,_tmpConversationId,_tmpTitle,_tmpDescription,_tmpStatus,_tmpPriority,_tmpChangedFilesJson,_tmpIterationCount,_tmpCommandCount,_tmpPromptTokens,_tmpCompletionTokens,_tmpErrorText,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpCompletedAtMillis)
      _result.add(_item)
    }
    return _result
  }

  /**
   * Runs as a write inside a transaction, so the insert attempt and any fallback update commit
   * together.
   */
  public override suspend fun upsert(task: AgentTaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAgentTaskEntity.upsert(_connection, task)
  }

  /**
   * An id with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM agent_task WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only status and updatedAtMillis, with the caller supplying the timestamp. Every other
   * column, completedAtMillis included, stays as it was.
   */
  public override suspend fun updateStatus(id: String, status: AgentTaskStatus, timestamp: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE agent_task SET status = ?, updatedAtMillis = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __AgentTaskStatus_enumToString(status))
      _argIndex = 2
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every row in status from to status to in one statement and stamps all of them with the
   * same timestamp; StartupReconciler uses it to turn RUNNING into INTERRUPTED. With from equal to
   * to, only the timestamps change.
   */
  public override suspend fun replaceStatus(from: AgentTaskStatus, to: AgentTaskStatus, timestamp: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE agent_task SET status = ?, updatedAtMillis = ? WHERE status = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __AgentTaskStatus_enumToString(to))
      _argIndex = 2
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 3
      _stmt.bindText(_argIndex, __AgentTaskStatus_enumToString(from))
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The when has no else branch, so a new AgentTaskStatus constant stops compilation here until it
   * is given a stored name.
   */
  private fun __AgentTaskStatus_enumToString(_value: AgentTaskStatus): String = when (_value) {
    AgentTaskStatus.TODO -> "TODO"
    AgentTaskStatus.RUNNING -> "RUNNING"
    AgentTaskStatus.DONE -> "DONE"
    AgentTaskStatus.COMPLETED -> "COMPLETED"
    AgentTaskStatus.INTERRUPTED -> "INTERRUPTED"
    AgentTaskStatus.FAILED -> "FAILED"
    AgentTaskStatus.CANCELLED -> "CANCELLED"
  }

  private fun __TaskPriority_enumToString(_value: TaskPriority): String = when (_value) {
    TaskPriority.LOW -> "LOW"
    TaskPriority.NORMAL -> "NORMAL"
    TaskPriority.HIGH -> "HIGH"
  }

  /**
   * Matching is exact and case-sensitive: lower-case running, or the old name of a renamed
   * constant, throws instead of mapping.
   */
  private fun __AgentTaskStatus_stringToEnum(_value: String): AgentTaskStatus = when (_value) {
    "TODO" -> AgentTaskStatus.TODO
    "RUNNING" -> AgentTaskStatus.RUNNING
    "DONE" -> AgentTaskStatus.DONE
    "COMPLETED" -> AgentTaskStatus.COMPLETED
    "INTERRUPTED" -> AgentTaskStatus.INTERRUPTED
    "FAILED" -> AgentTaskStatus.FAILED
    "CANCELLED" -> AgentTaskStatus.CANCELLED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  private fun __TaskPriority_stringToEnum(_value: String): TaskPriority = when (_value) {
    "LOW" -> TaskPriority.LOW
    "NORMAL" -> TaskPriority.NORMAL
    "HIGH" -> TaskPriority.HIGH
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Empty because both enums are converted by the private functions above, so no type converter
   * class has to be supplied.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
