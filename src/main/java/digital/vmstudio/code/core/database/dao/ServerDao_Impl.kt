/*
 * Reads and writes the server and server_group tables through Room, implementing ServerDao in the
 * form of the other DAO implementations: writes through performSuspending in a transaction,
 * one-shot reads read-only, observers as createFlow over the tables they read. Enums are stored
 * by constant name.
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
import digital.vmstudio.code.core.database.entity.ServerEntity
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.database.entity.ServerGroupEntity
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements ServerDao. COLUMNS drives the SQL text of both upsert statements and the reads in
 * readServer. bindServer's positions must follow the same order, so a new column has to be added
 * to COLUMNS, bindServer and readServer together.
 */
public class ServerDao_Impl(
  private val __db: RoomDatabase,
) : ServerDao {
  /**
   * Room's upsert adapter tries the INSERT and, on a key conflict, falls back to the UPDATE.
   */
  private val __upsertAdapterOfServerEntity: EntityUpsertAdapter<ServerEntity> = EntityUpsertAdapter(
    object : EntityInsertAdapter<ServerEntity>() {
      // Produces the 22 quoted column names and 22 placeholders from COLUMNS. The count therefore
      // always matches the binds in bindServer.
      protected override fun createQuery(): String = "INSERT INTO `server` (" + COLUMNS.joinToString(",") { "`$it`" } +
        ") VALUES (" + COLUMNS.joinToString(",") { "?" } + ")"

      protected override fun bind(statement: SQLiteStatement, entity: ServerEntity) = bindServer(statement, entity)
    },
    object : EntityDeleteOrUpdateAdapter<ServerEntity>() {
      protected override fun createQuery(): String = "UPDATE `server` SET " + COLUMNS.joinToString(",") { "`$it` = ?" } +
        " WHERE `id` = ?"

      // bindServer fills positions 1 to 22. The id is then bound once more at position 23 for the
      // WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: ServerEntity) {
        bindServer(statement, entity)
        statement.bindText(COLUMNS.size + 1, entity.id)
      }
    },
  )

  /**
   * NOCASE makes the name order ignore ASCII case, so "alpha" and "Alpha" sort together. The query
   * runs again each time the server table changes.
   */
  public override fun observeAll(): Flow<List<ServerEntity>> =
    createFlow(__db, false, arrayOf("server")) { _connection ->
      _connection.prepare("SELECT * FROM server ORDER BY name COLLATE NOCASE").use { _stmt ->
        buildList { while (_stmt.step()) add(readServer(_stmt)) }
      }
    }

  /**
   * Rows with the same sortOrder fall back to name order. Only changes to server_group re-trigger
   * this flow.
   */
  public override fun observeGroups(): Flow<List<ServerGroupEntity>> =
    createFlow(__db, false, arrayOf("server_group")) { _connection ->
      _connection.prepare("SELECT * FROM server_group ORDER BY sortOrder, name").use { _stmt ->
        val _id = getColumnIndexOrThrow(_stmt, "id")
        val _name = getColumnIndexOrThrow(_stmt, "name")
        val _sortOrder = getColumnIndexOrThrow(_stmt, "sortOrder")
        buildList {
          while (_stmt.step()) add(ServerGroupEntity(_stmt.getText(_id), _stmt.getText(_name), _stmt.getLong(_sortOrder).toInt()))
        }
      }
    }

  /**
   * Runs read-only without a transaction. It reads the first matching row, or returns null when
   * the id is absent.
   */
  public override suspend fun getById(id: String): ServerEntity? = performSuspending(__db, true, false) { _connection ->
    _connection.prepare("SELECT * FROM server WHERE id = ?").use { _stmt ->
      _stmt.bindText(1, id)
      if (_stmt.step()) readServer(_stmt) else null
    }
  }

  public override suspend fun upsert(server: ServerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfServerEntity.upsert(_connection, server)
  }

  /**
   * Deleting an id that has no row changes nothing.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM server WHERE id = ?").use { _stmt ->
      _stmt.bindText(1, id)
      _stmt.step()
    }
  }

  /**
   * Only lastConnectedAtMillis is changed. updatedAtMillis is left as it was.
   */
  public override suspend fun markConnected(id: String, timestamp: Long): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("UPDATE server SET lastConnectedAtMillis = ? WHERE id = ?").use { _stmt ->
      _stmt.bindLong(1, timestamp)
      _stmt.bindText(2, id)
      _stmt.step()
    }
  }

  /**
   * Binds in COLUMNS order. Enums are written by constant name, and nullable strings become SQL
   * NULL through bindTextOrNull.
   */
  private fun bindServer(statement: SQLiteStatement, entity: ServerEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.host)
    statement.bindLong(4, entity.port.toLong())
    statement.bindText(5, entity.username)
    // readServer rebuilds the value with SshAuthMethod.valueOf. A stored name with no matching
    // constant therefore throws IllegalArgumentException on read; the same holds for environment.
    statement.bindText(6, entity.authMethod.name)
    statement.bindTextOrNull(7, entity.passwordCredentialId)
    statement.bindTextOrNull(8, entity.privateKeyCredentialId)
    statement.bindTextOrNull(9, entity.passphraseCredentialId)
    statement.bindTextOrNull(10, entity.groupId)
    statement.bindText(11, entity.environment.name)
    statement.bindLong(12, entity.connectTimeoutMillis)
    statement.bindLong(13, entity.keepAliveIntervalSeconds.toLong())
    statement.bindTextOrNull(14, entity.preferredShell)
    statement.bindTextOrNull(15, entity.defaultDirectory)
    statement.bindTextOrNull(16, entity.gitLocation)
    statement.bindTextOrNull(17, entity.llmModel)
    statement.bindText(18, entity.notes)
    statement.bindTextOrNull(19, entity.colorHex)
    statement.bindLong(20, entity.createdAtMillis)
    statement.bindLong(21, entity.updatedAtMillis)
    statement.bindLong(22, entity.lastConnectedAtMillis)
  }

  /**
   * Maps the row the statement currently sits on, so the caller must have stepped onto a row
   * first. Column positions are looked up on every call, and a missing column throws.
   */
  private fun readServer(_stmt: SQLiteStatement): ServerEntity {
    val index = COLUMNS.associateWith { getColumnIndexOrThrow(_stmt, it) }
    fun text(column: String): String = _stmt.getText(index.getValue(column))
    // Checks for NULL before reading, so optional columns come back as null rather than text.
    fun textOrNull(column: String): String? = index.getValue(column).let { if (_stmt.isNull(it)) null else _stmt.getText(it) }
    fun long(column: String): Long = _stmt.getLong(index.getValue(column))
    return ServerEntity(
      id = text("id"),
      name = text("name"),
      host = text("host"),
      port = long("port").toInt(),
      username = text("username"),
      authMethod = SshAuthMethod.valueOf(text("authMethod")),
      passwordCredentialId = textOrNull("passwordCredentialId"),
      privateKeyCredentialId = textOrNull("privateKeyCredentialId"),
      passphraseCredentialId = textOrNull("passphraseCredentialId"),
      groupId = textOrNull("groupId"),
      environment = ServerEnvironment.valueOf(text("environment")),
      connectTimeoutMillis = long("connectTimeoutMillis"),
      keepAliveIntervalSeconds = long("keepAliveIntervalSeconds").toInt(),
      preferredShell = textOrNull("preferredShell"),
      defaultDirectory = textOrNull("defaultDirectory"),
      gitLocation = textOrNull("gitLocation"),
      llmModel = textOrNull("llmModel"),
      notes = text("notes"),
      colorHex = textOrNull("colorHex"),
      createdAtMillis = long("createdAtMillis"),
      updatedAtMillis = long("updatedAtMillis"),
      lastConnectedAtMillis = long("lastConnectedAtMillis"),
    )
  }

  /**
   * Writes SQL NULL for a null value and the text otherwise.
   */
  private fun SQLiteStatement.bindTextOrNull(index: Int, value: String?) =
    if (value == null) bindNull(index) else bindText(index, value)

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    // This order is the bind order used by bindServer and by both upsert statements.
    private val COLUMNS = listOf(
      "id", "name", "host", "port", "username", "authMethod", "passwordCredentialId", "privateKeyCredentialId",
      "passphraseCredentialId", "groupId", "environment", "connectTimeoutMillis", "keepAliveIntervalSeconds",
      "preferredShell", "defaultDirectory", "gitLocation", "llmModel", "notes", "colorHex", "createdAtMillis",
      "updatedAtMillis", "lastConnectedAtMillis",
    )
  }
}
