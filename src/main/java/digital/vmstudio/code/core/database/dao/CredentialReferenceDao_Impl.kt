/*
 * Carries out CredentialReferenceDao against a RoomDatabase in the form Room 2.7 generates: the
 * upsert adapter pairs a full-row INSERT with an UPDATE keyed on id, and the live list re-runs
 * whenever the credential_reference table changes.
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
import digital.vmstudio.code.core.database.entity.CredentialReferenceEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Maps CredentialReferenceEntity values to and from credential_reference rows, and every query and
 * binder here handles the six columns in the same fixed order. Writes go through performSuspending
 * as non-read-only work inside a transaction, getById runs read-only outside a transaction, and
 * observeAll goes through createFlow tied to the table name. Every write touches
 * credential_reference, and Room invalidates that table, so any collector of observeAll re-runs
 * its query after upsert, deleteById or clear commits. The upsert adapter is built once in init
 * and reused for every call, so its two query strings must stay in step with the entity's fields.
 */
public class CredentialReferenceDao_Impl(
  __db: RoomDatabase,
) : CredentialReferenceDao {
  private val __db: RoomDatabase
  /**
   * Holds an insert adapter and an update adapter. Its upsert tries the INSERT first and, when
   * that fails on a uniqueness conflict, runs the UPDATE with the same entity.
   */
  private val __upsertAdapterOfCredentialReferenceEntity: EntityUpsertAdapter<CredentialReferenceEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfCredentialReferenceEntity = EntityUpsertAdapter<CredentialReferenceEntity>(object : EntityInsertAdapter<CredentialReferenceEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `credential_reference` (`id`,`type`,`label`,`createdAtMillis`,`updatedAtMillis`,`expiresAtMillis`) VALUES (?,?,?,?,?,?)"

      // Placeholder positions are 1-based and follow the column list: id is 1, type is 2, label is
      // 3, and the three timestamps are 4 to 6.
      protected override fun bind(statement: SQLiteStatement, entity: CredentialReferenceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.type)
        statement.bindText(3, entity.label)
        statement.bindLong(4, entity.createdAtMillis)
        statement.bindLong(5, entity.updatedAtMillis)
        statement.bindLong(6, entity.expiresAtMillis)
      }
    }, object : EntityDeleteOrUpdateAdapter<CredentialReferenceEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `credential_reference` SET `id` = ?,`type` = ?,`label` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ?,`expiresAtMillis` = ? WHERE `id` = ?"

      // Binds the same six values as the insert, then binds id again at position 7 for the WHERE
      // clause. SET id and WHERE id get the same value, so an update never changes a row's key.
      protected override fun bind(statement: SQLiteStatement, entity: CredentialReferenceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.type)
        statement.bindText(3, entity.label)
        statement.bindLong(4, entity.createdAtMillis)
        statement.bindLong(5, entity.updatedAtMillis)
        statement.bindLong(6, entity.expiresAtMillis)
        statement.bindText(7, entity.id)
      }
    })
  }

  /**
   * Returns a Flow that runs the query once per collection and again each time
   * credential_reference is invalidated. The false argument means the query is not wrapped in a
   * transaction.
   */
  public override fun observeAll(): Flow<List<CredentialReferenceEntity>> {
    // There is no second sort key, so SQLite decides the relative order of rows that share a
    // createdAtMillis.
    val _sql: String = "SELECT * FROM credential_reference ORDER BY createdAtMillis ASC"
    return createFlow(__db, false, arrayOf("credential_reference")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name rather than assumed from SELECT *. A missing
        // column therefore raises an exception instead of silently filling the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfExpiresAtMillis: Int = getColumnIndexOrThrow(_stmt, "expiresAtMillis")
        val _result: MutableList<CredentialReferenceEntity> = mutableListOf()
        // step returns true once per row and false after the last one, so an empty table yields an
        // empty list, never null.
        while (_stmt.step()) {
          val _item: CredentialReferenceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpExpiresAtMillis: Long
          _tmpExpiresAtMillis = _stmt.getLong(_columnIndexOfExpiresAtMillis)
          _item = CredentialReferenceEntity(_tmpId,_tmpType,_tmpLabel,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpExpiresAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs on both the normal path and the exception path, so the prepared statement is always
        // released.
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): CredentialReferenceEntity? {
    val _sql: String = "SELECT * FROM credential_reference WHERE id = ?"
    // The arguments true and false mean read-only and no transaction, which is enough for a single
    // SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfExpiresAtMillis: Int = getColumnIndexOrThrow(_stmt, "expiresAtMillis")
        val _result: CredentialReferenceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpExpiresAtMillis: Long
          _tmpExpiresAtMillis = _stmt.getLong(_columnIndexOfExpiresAtMillis)
          _result = CredentialReferenceEntity(_tmpId,_tmpType,_tmpLabel,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpExpiresAtMillis)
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
   * Runs inside a write transaction, so the insert attempt and any fallback update are applied as
   * one unit.
   */
  public override suspend fun upsert(reference: CredentialReferenceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCredentialReferenceEntity.upsert(_connection, reference)
  }

  /**
   * Deleting an id that has no row affects nothing and raises no error. One step suffices because
   * a DELETE returns no rows.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM credential_reference WHERE id = ?"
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
   * Has no WHERE clause, so it removes every row. Collectors of observeAll then receive an empty
   * list.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM credential_reference"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column here binds as text or integer and needs no type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
