/*
 * Carries out MessageDao against a RoomDatabase in the form Room 2.7 generates: role and status
 * are stored as their constant names, the upsert adapter pairs a full-row INSERT with an UPDATE
 * keyed on id, and the live list re-runs whenever the message table changes.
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
import digital.vmstudio.code.core.database.entity.MessageEntity
import digital.vmstudio.code.core.database.entity.MessageRole
import digital.vmstudio.code.core.database.entity.MessageStatus
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Persists chat messages in the message table and streams one conversation's messages back in
 * order. Four private mappers turn the role and status enums into their constant names on every
 * write and parse them back on every read, so the stored text and the when branches must stay in
 * step. The writes, upsert and replaceStatus, run as transactions and invalidate the message
 * table. Each open observeForConversation flow then re-queries and emits a fresh list. The upsert
 * adapter, built once in init, inserts a new id and updates an existing one.
 */
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase
  /**
   * Its upsert tries the INSERT first and, on a uniqueness conflict for the id, runs the UPDATE
   * with the same entity.
   */
  private val __upsertAdapterOfMessageEntity: EntityUpsertAdapter<MessageEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfMessageEntity = EntityUpsertAdapter<MessageEntity>(object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `message` (`id`,`conversationId`,`role`,`content`,`reasoning`,`status`,`errorText`,`tokenCount`,`modelId`,`createdAtMillis`,`sequence`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        // The role is stored as text through the mapper below, so MessageRole.USER is written as
        // USER.
        statement.bindText(3, __MessageRole_enumToString(entity.role))
        statement.bindText(4, entity.content)
        // reasoning, errorText and modelId are nullable, and each is bound as SQL NULL when
        // absent.
        val _tmpReasoning: String? = entity.reasoning
        if (_tmpReasoning == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpReasoning)
        }
        statement.bindText(6, __MessageStatus_enumToString(entity.status))
        val _tmpErrorText: String? = entity.errorText
        if (_tmpErrorText == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpErrorText)
        }
        // tokenCount is an Int widened to Long because the statement binds integers only as Long.
        statement.bindLong(8, entity.tokenCount.toLong())
        val _tmpModelId: String? = entity.modelId
        if (_tmpModelId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpModelId)
        }
        statement.bindLong(10, entity.createdAtMillis)
        statement.bindLong(11, entity.sequence)
      }
    }, object : EntityDeleteOrUpdateAdapter<MessageEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `message` SET `id` = ?,`conversationId` = ?,`role` = ?,`content` = ?,`reasoning` = ?,`status` = ?,`errorText` = ?,`tokenCount` = ?,`modelId` = ?,`createdAtMillis` = ?,`sequence` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, __MessageRole_enumToString(entity.role))
        statement.bindText(4, entity.content)
        val _tmpReasoning: String? = entity.reasoning
        if (_tmpReasoning == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpReasoning)
        }
        statement.bindText(6, __MessageStatus_enumToString(entity.status))
        val _tmpErrorText: String? = entity.errorText
        if (_tmpErrorText == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpErrorText)
        }
        statement.bindLong(8, entity.tokenCount.toLong())
        val _tmpModelId: String? = entity.modelId
        if (_tmpModelId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpModelId)
        }
        statement.bindLong(10, entity.createdAtMillis)
        statement.bindLong(11, entity.sequence)
        // Position 12 is the WHERE id and repeats position 1. An update therefore keeps the row's
        // key and replaces every other column.
        statement.bindText(12, entity.id)
      }
    })
  }

  public override fun observeForConversation(conversationId: String): Flow<List<MessageEntity>> {
    // Messages sort by createdAtMillis and then by sequence. For example, rows at 900/5, 1000/2
    // and 1000/1 come out as 900/5, 1000/1, 1000/2.
    val _sql: String = "SELECT * FROM message WHERE conversationId = ? ORDER BY createdAtMillis ASC, sequence ASC"
    // Re-runs the query whenever the message table is invalidated, including by writes to other
    // conversations, and emits the full list each time.
    return createFlow(__db, false, arrayOf("message")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfErrorText: Int = getColumnIndexOrThrow(_stmt, "errorText")
        val _columnIndexOfTokenCount: Int = getColumnIndexOrThrow(_stmt, "tokenCount")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpRole: MessageRole
          // An unrecognised role string makes the mapper throw. That fails this query, and with it
          // the flow, rather than skipping the row.
          _tmpRole = __MessageRole_stringToEnum(_stmt.getText(_columnIndexOfRole))
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpStatus: MessageStatus
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpErrorText: String?
          if (_stmt.isNull(_columnIndexOfErrorText)) {
            _tmpErrorText = null
          } else {
            _tmpErrorText = _stmt.getText(_columnIndexOfErrorText)
          }
          val _tmpTokenCount: Int
          // Read as Long and narrowed to Int, matching how the binder widened it.
          _tmpTokenCount = _stmt.getLong(_columnIndexOfTokenCount).toInt()
          val _tmpModelId: String?
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpReasoning,_tmpStatus,_tmpErrorText,_tmpTokenCount,_tmpModelId,_tmpCreatedAtMillis,_tmpSequence)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsert(message: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMessageEntity.upsert(_connection, message)
  }

  /**
   * Changes every message with status from to status to, across all conversations. For example,
   * (STREAMING, INTERRUPTED) marks all streaming messages as interrupted.
   */
  public override suspend fun replaceStatus(from: MessageStatus, to: MessageStatus): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE message SET status = ? WHERE status = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The SET value is placeholder 1 and the WHERE value is placeholder 2. So to is bound before
      // from, the reverse of the parameter order.
      _stmt.bindText(_argIndex, __MessageStatus_enumToString(to))
      _argIndex = 2
      _stmt.bindText(_argIndex, __MessageStatus_enumToString(from))
      // One step runs the UPDATE. When no row has status from, nothing changes and no error is
      // raised.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Each constant maps to its own name, and the when is exhaustive. A new MessageRole constant
   * stops this from compiling until it gets a branch, and its text must also be added to
   * __MessageRole_stringToEnum, whose else would throw on reading it.
   */
  private fun __MessageRole_enumToString(_value: MessageRole): String = when (_value) {
    MessageRole.USER -> "USER"
    MessageRole.ASSISTANT -> "ASSISTANT"
    MessageRole.SYSTEM -> "SYSTEM"
    MessageRole.TOOL -> "TOOL"
  }

  private fun __MessageStatus_enumToString(_value: MessageStatus): String = when (_value) {
    MessageStatus.STREAMING -> "STREAMING"
    MessageStatus.COMPLETE -> "COMPLETE"
    MessageStatus.INTERRUPTED -> "INTERRUPTED"
  }

  /**
   * Matching is exact and case-sensitive, so stored text such as user throws
   * IllegalArgumentException.
   */
  private fun __MessageRole_stringToEnum(_value: String): MessageRole = when (_value) {
    "USER" -> MessageRole.USER
    "ASSISTANT" -> MessageRole.ASSISTANT
    "SYSTEM" -> MessageRole.SYSTEM
    "TOOL" -> MessageRole.TOOL
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Any text other than the three constant names throws IllegalArgumentException, which surfaces
   * in whichever query read the row.
   */
  private fun __MessageStatus_stringToEnum(_value: String): MessageStatus = when (_value) {
    "STREAMING" -> MessageStatus.STREAMING
    "COMPLETE" -> MessageStatus.COMPLETE
    "INTERRUPTED" -> MessageStatus.INTERRUPTED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Returns an empty list because the enums are converted by the private mappers in this class
     * rather than by registered converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
