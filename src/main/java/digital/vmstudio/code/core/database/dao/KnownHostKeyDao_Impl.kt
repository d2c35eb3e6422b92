/*
 * Reads and writes the known_host_key table through Room, implementing KnownHostKeyDao in the
 * form of the other DAO implementations.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import digital.vmstudio.code.core.database.entity.KnownHostKeyEntity
import kotlin.reflect.KClass

/**
 * Stores and looks up trusted host keys in known_host_key: reads are keyed by host and port, and
 * writes by id. The upsert adapter is built at construction from one shared binder, bindKey, so
 * the insert and the update always put the eight columns at the same positions. The update only
 * adds the id for its WHERE clause. getForHost runs read-only outside a transaction and returns
 * every stored key for the host and port, which may be several or none.
 */
public class KnownHostKeyDao_Impl(
  private val __db: RoomDatabase,
) : KnownHostKeyDao {
  private val __upsertAdapterOfKnownHostKeyEntity: EntityUpsertAdapter<KnownHostKeyEntity> = EntityUpsertAdapter(
    object : EntityInsertAdapter<KnownHostKeyEntity>() {
      protected override fun createQuery(): String =
        "INSERT INTO `known_host_key` (`id`,`host`,`port`,`keyType`,`fingerprintSha256`,`publicKeyBase64`,`firstTrustedAtMillis`,`lastSeenAtMillis`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KnownHostKeyEntity) = bindKey(statement, entity)
    },
    object : EntityDeleteOrUpdateAdapter<KnownHostKeyEntity>() {
      protected override fun createQuery(): String =
        "UPDATE `known_host_key` SET `id` = ?,`host` = ?,`port` = ?,`keyType` = ?,`fingerprintSha256` = ?,`publicKeyBase64` = ?,`firstTrustedAtMillis` = ?,`lastSeenAtMillis` = ? WHERE `id` = ?"

      // bindKey fills positions 1 to 8, and position 9 is the WHERE id. That value equals position
      // 1, so the row keeps its key.
      protected override fun bind(statement: SQLiteStatement, entity: KnownHostKeyEntity) {
        bindKey(statement, entity)
        statement.bindText(9, entity.id)
      }
    },
  )

  public override suspend fun getForHost(host: String, port: Int): List<KnownHostKeyEntity> =
    performSuspending(__db, true, false) { _connection ->
      _connection.prepare("SELECT * FROM known_host_key WHERE host = ? AND port = ?").use { _stmt ->
        _stmt.bindText(1, host)
        // The port is bound as a Long and read back with toInt, so an Int port such as 22
        // round-trips unchanged.
        _stmt.bindLong(2, port.toLong())
        val _id = getColumnIndexOrThrow(_stmt, "id")
        val _host = getColumnIndexOrThrow(_stmt, "host")
        val _port = getColumnIndexOrThrow(_stmt, "port")
        val _keyType = getColumnIndexOrThrow(_stmt, "keyType")
        val _fingerprint = getColumnIndexOrThrow(_stmt, "fingerprintSha256")
        val _publicKey = getColumnIndexOrThrow(_stmt, "publicKeyBase64")
        val _firstTrusted = getColumnIndexOrThrow(_stmt, "firstTrustedAtMillis")
        val _lastSeen = getColumnIndexOrThrow(_stmt, "lastSeenAtMillis")
        // buildList returns the rows in step order, and an unmatched host and port gives an empty
        // list. The enclosing use closes the statement even when a column lookup or step throws.
        buildList {
          while (_stmt.step()) {
            add(
              KnownHostKeyEntity(
                _stmt.getText(_id), _stmt.getText(_host), _stmt.getLong(_port).toInt(), _stmt.getText(_keyType),
                _stmt.getText(_fingerprint), _stmt.getText(_publicKey), _stmt.getLong(_firstTrusted), _stmt.getLong(_lastSeen),
              ),
            )
          }
        }
      }
    }

  public override suspend fun upsert(key: KnownHostKeyEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfKnownHostKeyEntity.upsert(_connection, key)
  }

  /**
   * Shared by both adapter binders, so its positions must follow the column order of the INSERT
   * and of the UPDATE SET list.
   */
  private fun bindKey(statement: SQLiteStatement, entity: KnownHostKeyEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.host)
    statement.bindLong(3, entity.port.toLong())
    statement.bindText(4, entity.keyType)
    statement.bindText(5, entity.fingerprintSha256)
    statement.bindText(6, entity.publicKeyBase64)
    statement.bindLong(7, entity.firstTrustedAtMillis)
    statement.bindLong(8, entity.lastSeenAtMillis)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
