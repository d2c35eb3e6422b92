/*
 * Maps ConnectorEntity rows of the connector table to and from SQLite through Room's coroutine
 * helpers. Writes go either through the upsert adapter built in init, which pairs a full-row
 * INSERT with a full-row UPDATE keyed on id, or through small hand-bound UPDATE and DELETE
 * statements. Reads rebuild entities column by column. Enum columns are stored as their constant
 * names by the private converter pairs at the bottom, so every reader and writer shares one text
 * encoding. observeAll re-runs its query whenever Room reports a change to the connector table, so
 * writes made through upsert, updateStatus and deleteById reach its collectors.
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
import digital.vmstudio.code.core.database.entity.ConnectorEntity
import digital.vmstudio.code.core.database.entity.ConnectorStatus
import digital.vmstudio.code.core.database.entity.ConnectorType
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ConnectorDao_Impl(private val db: RoomDatabase) : ConnectorDao {
    /**
     * Built once in init and reused by every upsert call; it holds both the insert statement and
     * the fallback update statement for a ConnectorEntity.
     */
    private val upsertAdapterOfConnectorEntity: EntityUpsertAdapter<ConnectorEntity>
    public companion object {
        // Reports that this DAO depends on no type converter classes, because enum columns are
        // handled by the private mapping functions below and every other column is a string or a
        // long.
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }

    init {
        // EntityUpsertAdapter tries the insert first and, when that fails on a unique constraint
        // conflict, runs the update with the same entity, so an existing row is rewritten in place
        // instead of being deleted and reinserted.
        this.upsertAdapterOfConnectorEntity = EntityUpsertAdapter<ConnectorEntity>(
            object : EntityInsertAdapter<ConnectorEntity>() {
                // The column order in this list fixes the placeholder indexes used by bind below:
                // id is 1 and tokenExpiresAtMillis is 11.
                protected override fun createQuery(): String = "INSERT INTO `connector` (`id`,`type`,`displayName`,`accountLabel`,`status`,`accessTokenCredentialId`,`refreshTokenCredentialId`,`grantedScopesJson`,`lastErrorText`,`connectedAtMillis`,`tokenExpiresAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

                // Non-null properties are bound directly, while the three nullable credential and
                // error fields take bindNull so the column stores SQL NULL rather than text.
                protected override fun bind(statement: SQLiteStatement, entity: ConnectorEntity) {
                    statement.bindText(1, entity.id)
                    // Enums go in as their constant names; for example
                    // ConnectorStatus.NEEDS_REAUTH becomes the text NEEDS_REAUTH, which
                    // __ConnectorStatus_stringToEnum reads back.
                    statement.bindText(2, __ConnectorType_enumToString(entity.type))
                    statement.bindText(3, entity.displayName)
                    statement.bindText(4, entity.accountLabel)
                    statement.bindText(5, __ConnectorStatus_enumToString(entity.status))
                    // The property is read once into a local so that the null check and the bind
                    // see the same value.
                    val _tmpAccessTokenCredentialId: String? = entity.accessTokenCredentialId
                    if (_tmpAccessTokenCredentialId == null) {
                        statement.bindNull(6)
                    } else {
                        statement.bindText(6, _tmpAccessTokenCredentialId)
                    }
                    val _tmpRefreshTokenCredentialId: String? = entity.refreshTokenCredentialId
                    if (_tmpRefreshTokenCredentialId == null) {
                        statement.bindNull(7)
                    } else {
                        statement.bindText(7, _tmpRefreshTokenCredentialId)
                    }
                    statement.bindText(8, entity.grantedScopesJson)
                    val _tmpLastErrorText: String? = entity.lastErrorText
                    if (_tmpLastErrorText == null) {
                        statement.bindNull(9)
                    } else {
                        statement.bindText(9, _tmpLastErrorText)
                    }
                    // Millisecond timestamps are stored unchanged as 64-bit integers.
                    statement.bindLong(10, entity.connectedAtMillis)
                    statement.bindLong(11, entity.tokenExpiresAtMillis)
                }
            },
            object : EntityDeleteOrUpdateAdapter<ConnectorEntity>() {
                // The SET list rewrites every column, id included, and the twelfth placeholder
                // selects the row; both come from entity.id, so the key of the row never changes
                // here.
                protected override fun createQuery(): String = "UPDATE `connector` SET `id` = ?,`type` = ?,`displayName` = ?,`accountLabel` = ?,`status` = ?,`accessTokenCredentialId` = ?,`refreshTokenCredentialId` = ?,`grantedScopesJson` = ?,`lastErrorText` = ?,`connectedAtMillis` = ?,`tokenExpiresAtMillis` = ? WHERE `id` = ?"

                // Binds placeholders 1 to 11 exactly as the insert bind does, then adds the key
                // for the WHERE clause.
                protected override fun bind(statement: SQLiteStatement, entity: ConnectorEntity) {
                    statement.bindText(1, entity.id)
                    statement.bindText(2, __ConnectorType_enumToString(entity.type))
                    statement.bindText(3, entity.displayName)
                    statement.bindText(4, entity.accountLabel)
                    statement.bindText(5, __ConnectorStatus_enumToString(entity.status))
                    val _tmpAccessTokenCredentialId: String? = entity.accessTokenCredentialId
                    if (_tmpAccessTokenCredentialId == null) {
                        statement.bindNull(6)
                    } else {
                        statement.bindText(6, _tmpAccessTokenCredentialId)
                    }
                    val _tmpRefreshTokenCredentialId: String? = entity.refreshTokenCredentialId
                    if (_tmpRefreshTokenCredentialId == null) {
                        statement.bindNull(7)
                    } else {
                        statement.bindText(7, _tmpRefreshTokenCredentialId)
                    }
                    statement.bindText(8, entity.grantedScopesJson)
                    val _tmpLastErrorText: String? = entity.lastErrorText
                    if (_tmpLastErrorText == null) {
                        statement.bindNull(9)
                    } else {
                        statement.bindText(9, _tmpLastErrorText)
                    }
                    statement.bindLong(10, entity.connectedAtMillis)
                    statement.bindLong(11, entity.tokenExpiresAtMillis)
                    // Placeholder 12 feeds WHERE id = ?; if no row has that id, the update changes
                    // nothing.
                    statement.bindText(12, entity.id)
                }
            },
        )
    }

    /**
     * Runs with isReadOnly false and inTransaction true, so the insert and any fallback update
     * happen inside one write transaction and readers never see a half-applied upsert.
     */
    public override suspend fun upsert(connector: ConnectorEntity): Unit = performSuspending(db, false, true) { _connection ->
        upsertAdapterOfConnectorEntity.upsert(_connection, connector)
    }

    /**
     * Emits the whole table sorted by displayName and emits again after each committed change to
     * connector; an empty table yields an empty list, never null.
     */
    public override fun observeAll(): Flow<List<ConnectorEntity>> {
        val _sql: String = "SELECT * FROM connector ORDER BY displayName ASC"
        // The array names the tables whose invalidation re-runs this block; a query that read
        // other tables would need them listed here as well.
        return createFlow(db, false, arrayOf("connector")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column indexes are looked up by name once per query rather than per row, and a
                // missing column throws before any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
                val _columnIndexOfAccountLabel: Int = getColumnIndexOrThrow(_stmt, "accountLabel")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfAccessTokenCredentialId: Int = getColumnIndexOrThrow(_stmt, "accessTokenCredentialId")
                val _columnIndexOfRefreshTokenCredentialId: Int = getColumnIndexOrThrow(_stmt, "refreshTokenCredentialId")
                val _columnIndexOfGrantedScopesJson: Int = getColumnIndexOrThrow(_stmt, "grantedScopesJson")
                val _columnIndexOfLastErrorText: Int = getColumnIndexOrThrow(_stmt, "lastErrorText")
                val _columnIndexOfConnectedAtMillis: Int = getColumnIndexOrThrow(_stmt, "connectedAtMillis")
                val _columnIndexOfTokenExpiresAtMillis: Int = getColumnIndexOrThrow(_stmt, "tokenExpiresAtMillis")
                // A fresh list is built on every re-run, so each emission is a separate snapshot.
                val _result: MutableList<ConnectorEntity> = mutableListOf()
                // step() returns false after the last row, so the loop adds one entity per result
                // row, in ORDER BY order.
                while (_stmt.step()) {
                    val _item: ConnectorEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpType: ConnectorType
                    // An unknown stored type name throws IllegalArgumentException from the
                    // converter, which fails the whole emission rather than skipping that row.
                    _tmpType = __ConnectorType_stringToEnum(_stmt.getText(_columnIndexOfType))
                    val _tmpDisplayName: String
                    _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
                    val _tmpAccountLabel: String
                    _tmpAccountLabel = _stmt.getText(_columnIndexOfAccountLabel)
                    val _tmpStatus: ConnectorStatus
                    _tmpStatus = __ConnectorStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
                    val _tmpAccessTokenCredentialId: String?
                    if (_stmt.isNull(_columnIndexOfAccessTokenCredentialId)) {
                        _tmpAccessTokenCredentialId = null
                    } else {
                        _tmpAccessTokenCredentialId = _stmt.getText(_columnIndexOfAccessTokenCredentialId)
                    }
                    val _tmpRefreshTokenCredentialId: String?
                    if (_stmt.isNull(_columnIndexOfRefreshTokenCredentialId)) {
                        _tmpRefreshTokenCredentialId = null
                    } else {
                        _tmpRefreshTokenCredentialId = _stmt.getText(_columnIndexOfRefreshTokenCredentialId)
                    }
                    val _tmpGrantedScopesJson: String
                    _tmpGrantedScopesJson = _stmt.getText(_columnIndexOfGrantedScopesJson)
                    val _tmpLastErrorText: String?
                    if (_stmt.isNull(_columnIndexOfLastErrorText)) {
                        _tmpLastErrorText = null
                    } else {
                        _tmpLastErrorText = _stmt.getText(_columnIndexOfLastErrorText)
                    }
                    val _tmpConnectedAtMillis: Long
                    _tmpConnectedAtMillis = _stmt.getLong(_columnIndexOfConnectedAtMillis)
                    val _tmpTokenExpiresAtMillis: Long
                    _tmpTokenExpiresAtMillis = _stmt.getLong(_columnIndexOfTokenExpiresAtMillis)
                    // The arguments are positional, so they must follow the constructor's
                    // parameter order exactly.
                    _item = ConnectorEntity(_tmpId,_tmpType,_tmpDisplayName,_tmpAccountLabel,_tmpStatus,_tmpAccessTokenCredentialId,_tmpRefreshTokenCredentialId,_tmpGrantedScopesJson,_tmpLastErrorText,_tmpConnectedAtMillis,_tmpTokenExpiresAtMillis)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the prepared statement even when a column lookup or
                // an enum conversion throws.
                _stmt.close()
            }
        }
    }

    /**
     * Returns the row with this id, or null when none matches; it runs read-only and outside an
     * explicit transaction.
     */
    public override suspend fun getById(id: String): ConnectorEntity? {
        val _sql: String = "SELECT * FROM connector WHERE id = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // SQLite placeholders are one-based, so the single argument binds at index 1.
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
                val _columnIndexOfAccountLabel: Int = getColumnIndexOrThrow(_stmt, "accountLabel")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfAccessTokenCredentialId: Int = getColumnIndexOrThrow(_stmt, "accessTokenCredentialId")
                val _columnIndexOfRefreshTokenCredentialId: Int = getColumnIndexOrThrow(_stmt, "refreshTokenCredentialId")
                val _columnIndexOfGrantedScopesJson: Int = getColumnIndexOrThrow(_stmt, "grantedScopesJson")
                val _columnIndexOfLastErrorText: Int = getColumnIndexOrThrow(_stmt, "lastErrorText")
                val _columnIndexOfConnectedAtMillis: Int = getColumnIndexOrThrow(_stmt, "connectedAtMillis")
                val _columnIndexOfTokenExpiresAtMillis: Int = getColumnIndexOrThrow(_stmt, "tokenExpiresAtMillis")
                val _result: ConnectorEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpType: ConnectorType
                    _tmpType = __ConnectorType_stringToEnum(_stmt.getText(_columnIndexOfType))
                    val _tmpDisplayName: String
                    _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
                    val _tmpAccountLabel: String
                    _tmpAccountLabel = _stmt.getText(_columnIndexOfAccountLabel)
                    val _tmpStatus: ConnectorStatus
                    _tmpStatus = __ConnectorStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
                    val _tmpAccessTokenCredentialId: String?
                    if (_stmt.isNull(_columnIndexOfAccessTokenCredentialId)) {
                        _tmpAccessTokenCredentialId = null
                    } else {
                        _tmpAccessTokenCredentialId = _stmt.getText(_columnIndexOfAccessTokenCredentialId)
                    }
                    val _tmpRefreshTokenCredentialId: String?
                    if (_stmt.isNull(_columnIndexOfRefreshTokenCredentialId)) {
                        _tmpRefreshTokenCredentialId = null
                    } else {
                        _tmpRefreshTokenCredentialId = _stmt.getText(_columnIndexOfRefreshTokenCredentialId)
                    }
                    val _tmpGrantedScopesJson: String
                    _tmpGrantedScopesJson = _stmt.getText(_columnIndexOfGrantedScopesJson)
                    val _tmpLastErrorText: String?
                    if (_stmt.isNull(_columnIndexOfLastErrorText)) {
                        _tmpLastErrorText = null
                    } else {
                        _tmpLastErrorText = _stmt.getText(_columnIndexOfLastErrorText)
                    }
                    val _tmpConnectedAtMillis: Long
                    _tmpConnectedAtMillis = _stmt.getLong(_columnIndexOfConnectedAtMillis)
                    val _tmpTokenExpiresAtMillis: Long
                    _tmpTokenExpiresAtMillis = _stmt.getLong(_columnIndexOfTokenExpiresAtMillis)
                    _result = ConnectorEntity(_tmpId,_tmpType,_tmpDisplayName,_tmpAccountLabel,_tmpStatus,_tmpAccessTokenCredentialId,_tmpRefreshTokenCredentialId,_tmpGrantedScopesJson,_tmpLastErrorText,_tmpConnectedAtMillis,_tmpTokenExpiresAtMillis)
                } else {
                    // No matching row is not an error here; the caller receives null.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Changes only status and lastErrorText for one row, leaving tokens, labels and timestamps
     * untouched. A null error clears lastErrorText to SQL NULL, and an unknown id updates nothing
     * without raising an error.
     */
    public override suspend fun updateStatus(
        id: String,
        status: ConnectorStatus,
        error: String?,
    ): Unit {
        val _sql: String = "UPDATE connector SET status = ?, lastErrorText = ? WHERE id = ?"
        // The write runs in a transaction, so observeAll collectors see the new status and error
        // text together.
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Placeholders are bound in SQL order: status at 1, lastErrorText at 2 and id at
                // 3.
                _stmt.bindText(_argIndex, __ConnectorStatus_enumToString(status))
                _argIndex = 2
                if (error == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, error)
                }
                _argIndex = 3
                _stmt.bindText(_argIndex, id)
                // A single step executes the UPDATE, which returns no rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the row with this id inside a write transaction; deleting an id that is not present
     * changes nothing and does not throw.
     */
    public override suspend fun deleteById(id: String): Unit {
        val _sql: String = "DELETE FROM connector WHERE id = ?"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                // A single step is enough because DELETE produces no result rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Maps each ConnectorType to its constant name. The when is exhaustive, so adding an enum
     * constant fails to compile until a branch is added here, and __ConnectorType_stringToEnum
     * also needs a matching case.
     */
    private fun __ConnectorType_enumToString(_value: ConnectorType): String = when (_value) {
        ConnectorType.GOOGLE_DRIVE -> "GOOGLE_DRIVE"
        ConnectorType.GITHUB -> "GITHUB"
        ConnectorType.GITLAB -> "GITLAB"
        ConnectorType.BITBUCKET -> "BITBUCKET"
        ConnectorType.DROPBOX -> "DROPBOX"
        ConnectorType.ONEDRIVE -> "ONEDRIVE"
        ConnectorType.CUSTOM -> "CUSTOM"
    }

    /**
     * Maps each ConnectorStatus to its constant name, the same text written by upsert and
     * updateStatus.
     */
    private fun __ConnectorStatus_enumToString(_value: ConnectorStatus): String = when (_value) {
        ConnectorStatus.DISCONNECTED -> "DISCONNECTED"
        ConnectorStatus.CONNECTED -> "CONNECTED"
        ConnectorStatus.NEEDS_REAUTH -> "NEEDS_REAUTH"
        ConnectorStatus.ERROR -> "ERROR"
    }

    /**
     * Inverse of __ConnectorType_enumToString. Matching is exact and case-sensitive, so a stored
     * lowercase name throws IllegalArgumentException instead of converting.
     */
    private fun __ConnectorType_stringToEnum(_value: String): ConnectorType = when (_value) {
        "DROPBOX" -> ConnectorType.DROPBOX
        "ONEDRIVE" -> ConnectorType.ONEDRIVE
        "BITBUCKET" -> ConnectorType.BITBUCKET
        "GOOGLE_DRIVE" -> ConnectorType.GOOGLE_DRIVE
        "CUSTOM" -> ConnectorType.CUSTOM
        "GITHUB" -> ConnectorType.GITHUB
        "GITLAB" -> ConnectorType.GITLAB
        else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
    }

    /**
     * Inverse of __ConnectorStatus_enumToString; any text outside the four names throws, for
     * example a row written before a constant was renamed.
     */
    private fun __ConnectorStatus_stringToEnum(_value: String): ConnectorStatus = when (_value) {
        "CONNECTED" -> ConnectorStatus.CONNECTED
        "NEEDS_REAUTH" -> ConnectorStatus.NEEDS_REAUTH
        "ERROR" -> ConnectorStatus.ERROR
        "DISCONNECTED" -> ConnectorStatus.DISCONNECTED
        else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
    }
}
