/*
 * Carries out ConversationDao against a RoomDatabase in the form Room 2.7 generates: the upsert
 * adapter pairs a full-row INSERT with an UPDATE keyed on id, the live list re-runs whenever the
 * conversation table changes, and isArchived is stored as 0 or 1.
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
import digital.vmstudio.code.core.database.entity.ConversationEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every method goes through __db. Each query here maps its rows inline rather than through a
 * shared reader, so a column change must be made in both observeAll and getById.
 */
public class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  private val __db: RoomDatabase
  /**
   * Reused by each upsert: when the INSERT hits a unique-constraint conflict, the adapter falls
   * back to the UPDATE for the same conversation.
   */
  private val __upsertAdapterOfConversationEntity: EntityUpsertAdapter<ConversationEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfConversationEntity = EntityUpsertAdapter<ConversationEntity>(object : EntityInsertAdapter<ConversationEntity>() {
      // Thirteen placeholders, with isArchived last; the bind order below must match this column
      // list.
      protected override fun createQuery(): String =
          "INSERT INTO `conversation` (`id`,`projectId`,`title`,`providerId`,`providerSessionId`,`serverId`,`workingDirectory`,`modelId`,`createdAtMillis`,`updatedAtMillis`,`promptTokens`,`completionTokens`,`isArchived`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        // Four fields are nullable (projectId, providerSessionId, serverId and workingDirectory),
        // and each binds NULL when absent. title, providerId and modelId are always bound as text.
        val _tmpProjectId: String? = entity.projectId
        if (_tmpProjectId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpProjectId)
        }
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.providerId)
        val _tmpProviderSessionId: String? = entity.providerSessionId
        if (_tmpProviderSessionId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpProviderSessionId)
        }
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpServerId)
        }
        val _tmpWorkingDirectory: String? = entity.workingDirectory
        if (_tmpWorkingDirectory == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpWorkingDirectory)
        }
        statement.bindText(8, entity.modelId)
        statement.bindLong(9, entity.createdAtMillis)
        statement.bindLong(10, entity.updatedAtMillis)
        statement.bindLong(11, entity.promptTokens)
        statement.bindLong(12, entity.completionTokens)
        // The Boolean becomes 1 for true and 0 for false.
        val _tmpIsArchived: Int = if (entity.isArchived) 1 else 0
        statement.bindLong(13, _tmpIsArchived.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<ConversationEntity>() {
      // Writes all thirteen columns, id among them, and finds the row through the fourteenth
      // placeholder.
      protected override fun createQuery(): String =
          "UPDATE `conversation` SET `id` = ?,`projectId` = ?,`title` = ?,`providerId` = ?,`providerSessionId` = ?,`serverId` = ?,`workingDirectory` = ?,`modelId` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ?,`promptTokens` = ?,`completionTokens` = ?,`isArchived` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        val _tmpProjectId: String? = entity.projectId
        if (_tmpProjectId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpProjectId)
        }
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.providerId)
        val _tmpProviderSessionId: String? = entity.providerSessionId
        if (_tmpProviderSessionId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpProviderSessionId)
        }
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpServerId)
        }
        val _tmpWorkingDirectory: String? = entity.workingDirectory
        if (_tmpWorkingDirectory == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpWorkingDirectory)
        }
        statement.bindText(8, entity.modelId)
        statement.bindLong(9, entity.createdAtMillis)
        statement.bindLong(10, entity.updatedAtMillis)
        statement.bindLong(11, entity.promptTokens)
        statement.bindLong(12, entity.completionTokens)
        val _tmpIsArchived: Int = if (entity.isArchived) 1 else 0
        statement.bindLong(13, _tmpIsArchived.toLong())
        // The WHERE id is the same value as the SET id, so the key never changes through an
        // upsert.
        statement.bindText(14, entity.id)
      }
    })
  }

  public override fun observeAll(): Flow<List<ConversationEntity>> {
    val _sql: String = "SELECT * FROM conversation ORDER BY updatedAtMillis DESC"
    // Re-queries on every committed change to the conversation table and emits the whole list
    // again, newest updatedAtMillis first. Rows with equal timestamps come back in no defined
    // order.
    return createFlow(__db, false, arrayOf("conversation")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by column name, not by position, so a reordered table still maps
        // correctly; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "providerId")
        val _columnIndexOfProviderSessionId: Int = getColumnIndexOrThrow(_stmt, "providerSessionId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfWorkingDirectory: Int = getColumnIndexOrThrow(_stmt, "workingDirectory")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        // Builds one ConversationEntity per row; no rows gives an empty list.
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpProviderId: String
          _tmpProviderId = _stmt.getText(_columnIndexOfProviderId)
          val _tmpProviderSessionId: String?
          if (_stmt.isNull(_columnIndexOfProviderSessionId)) {
            _tmpProviderSessionId = null
          } else {
            _tmpProviderSessionId = _stmt.getText(_columnIndexOfProviderSessionId)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpWorkingDirectory: String?
          if (_stmt.isNull(_columnIndexOfWorkingDirectory)) {
            _tmpWorkingDirectory = null
          } else {
            _tmpWorkingDirectory = _stmt.getText(_columnIndexOfWorkingDirectory)
          }
          val _tmpModelId: String
          _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpPromptTokens: Long
          _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens)
          val _tmpCompletionTokens: Long
          _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens)
          val _tmpIsArchived: Boolean
          // Any nonzero stored value reads as archived; for example, 2 gives true, and only 0
          // gives false.
          _tmpIsArchived = _stmt.getLong(_columnIndexOfIsArchived).toInt() != 0
          // The arguments are positional, so their order must match ConversationEntity's
          // constructor. Adjacent fields of the same type, like the two timestamps or the two
          // token counts, could be swapped without a compile error.
          _item = ConversationEntity(_tmpId,_tmpProjectId,_tmpTitle,_tmpProviderId,_tmpProviderSessionId,_tmpServerId,_tmpWorkingDirectory,_tmpModelId,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpPromptTokens,_tmpCompletionTokens,_tmpIsArchived)
          _result.add(_item)
        }
        // The list is the lambda's result and is what the Flow emits. The statement is closed in
        // finally whether mapping succeeds or throws.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only and outside a transaction. The id is bound before the column indexes are resolved,
   * which works because those indexes come from the prepared statement, not from the bound values.
   */
  public override suspend fun getById(id: String): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversation WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "providerId")
        val _columnIndexOfProviderSessionId: Int = getColumnIndexOrThrow(_stmt, "providerSessionId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfWorkingDirectory: Int = getColumnIndexOrThrow(_stmt, "workingDirectory")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpProviderId: String
          _tmpProviderId = _stmt.getText(_columnIndexOfProviderId)
          val _tmpProviderSessionId: String?
          if (_stmt.isNull(_columnIndexOfProviderSessionId)) {
            _tmpProviderSessionId = null
          } else {
            _tmpProviderSessionId = _stmt.getText(_columnIndexOfProviderSessionId)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpWorkingDirectory: String?
          if (_stmt.isNull(_columnIndexOfWorkingDirectory)) {
            _tmpWorkingDirectory = null
          } else {
            _tmpWorkingDirectory = _stmt.getText(_columnIndexOfWorkingDirectory)
          }
          val _tmpModelId: String
          _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpPromptTokens: Long
          _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens)
          val _tmpCompletionTokens: Long
          _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens)
          val _tmpIsArchived: Boolean
          _tmpIsArchived = _stmt.getLong(_columnIndexOfIsArchived).toInt() != 0
          _result = ConversationEntity(_tmpId,_tmpProjectId,_tmpTitle,_tmpProviderId,_tmpProviderSessionId,_tmpServerId,_tmpWorkingDirectory,_tmpModelId,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpPromptTokens,_tmpCompletionTokens,_tmpIsArchived)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write in a transaction, so the insert and any fallback update commit as one.
   */
  public override suspend fun upsert(conversation: ConversationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfConversationEntity.upsert(_connection, conversation)
  }

  /**
   * Removes the row with this id; an unknown id changes nothing.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM conversation WHERE id = ?")
    try {
      _stmt.bindText(1, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empty because this DAO stores no type that needs a converter class; the Boolean is mapped
   * inline.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
