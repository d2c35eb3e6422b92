/*
 * Stores and reads rows of the SQLite table `project` through Room, implementing ProjectDao.
 * Writes run through performSuspending on a writable connection inside a transaction. One-shot
 * reads run read-only. Each observe method wraps its query in createFlow watching the `project`
 * table, so any write to that table re-runs every active query and emits a fresh result. All reads
 * map a row to ProjectEntity the same way: column indexes are looked up by name, nullable columns
 * are checked with isNull, enums come back from their stored constant names, and isFavorite comes
 * back from an integer. The private enum helpers at the end must accept every string the bind
 * methods write, or reading a stored row will throw.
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
import digital.vmstudio.code.core.database.entity.ProjectEntity
import digital.vmstudio.code.core.database.entity.ProjectLocation
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements ProjectDao against one RoomDatabase. Both fields are vals set once in init, so the
 * object has no per-call state of its own, and every method builds and closes its own statement.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ConvertToStringTemplate", "UNUSED_ANONYMOUS_PARAMETER")
public class ProjectDao_Impl(
  __db: RoomDatabase,
) : ProjectDao {
  /**
   * The database every query runs against. It is handed to performSuspending and createFlow, which
   * obtain the connection and tie the flows to table change tracking.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call. It pairs the INSERT adapter with the
   * UPDATE adapter below, both keyed on the id column.
   */
  private val __upsertAdapterOfProjectEntity: EntityUpsertAdapter<ProjectEntity>
  /**
   * Assigns the fields before any DAO method can run. The adapters only hold query text and
   * binding code, so building them does not touch the database.
   */
  init {
    this.__db = __db
    // Room's upsert adapter tries the insert first. When the insert fails on a unique-key
    // conflict, it runs the update with the same entity, so an existing row is changed in place
    // rather than deleted and inserted again.
    this.__upsertAdapterOfProjectEntity = EntityUpsertAdapter<ProjectEntity>(object :
        EntityInsertAdapter<ProjectEntity>() {
      // Plain INSERT with no conflict clause, so a duplicate key raises a constraint error; that
      // error is what tells the upsert adapter to switch to the UPDATE. The 21 placeholders follow
      // the column list in order.
      protected override fun createQuery(): String = "INSERT INTO `project` (`id`,`name`,`description`,`location`,`serverId`,`remotePath`,`localTreeUri`,`projectTypeId`,`branch`,`environment`,`techStackJson`,`excludedPathsJson`,`sensitivePathsJson`,`packageManager`,`runtime`,`framework`,`colorHex`,`isFavorite`,`createdAtMillis`,`updatedAtMillis`,`lastOpenedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the entity into the INSERT in placeholder order, positions 1 to 21; SQLite positions
      // start at 1. Moving a column in the query text without moving its bind call here would
      // store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ProjectEntity) {
        // Non-null text fields such as id, name and description are bound directly, with no null
        // branch.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        // Enums are stored as their constant name, for example ProjectLocation.REMOTE_SSH as the
        // text REMOTE_SSH. __ProjectLocation_stringToEnum turns that text back into the constant
        // on read.
        statement.bindText(4, __ProjectLocation_enumToString(entity.location))
        // Nullable text fields are bound as SQL NULL rather than as text, so the isNull checks in
        // the readers give back Kotlin null. The same pattern covers positions 5, 6, 7, 9 and 14
        // to 17.
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpServerId)
        }
        val _tmpRemotePath: String? = entity.remotePath
        if (_tmpRemotePath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRemotePath)
        }
        val _tmpLocalTreeUri: String? = entity.localTreeUri
        if (_tmpLocalTreeUri == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocalTreeUri)
        }
        // projectTypeId is non-null on the entity and is always bound as text.
        statement.bindText(8, entity.projectTypeId)
        val _tmpBranch: String? = entity.branch
        if (_tmpBranch == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBranch)
        }
        // The environment is stored by constant name, for example UNSPECIFIED, and must be text
        // that __ServerEnvironment_stringToEnum accepts.
        statement.bindText(10, __ServerEnvironment_enumToString(entity.environment))
        // The three JSON fields are stored as the raw text the entity holds. Nothing here parses
        // or checks them, so malformed JSON is written as given.
        statement.bindText(11, entity.techStackJson)
        statement.bindText(12, entity.excludedPathsJson)
        statement.bindText(13, entity.sensitivePathsJson)
        val _tmpPackageManager: String? = entity.packageManager
        if (_tmpPackageManager == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPackageManager)
        }
        val _tmpRuntime: String? = entity.runtime
        if (_tmpRuntime == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpRuntime)
        }
        val _tmpFramework: String? = entity.framework
        if (_tmpFramework == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpFramework)
        }
        val _tmpColorHex: String? = entity.colorHex
        if (_tmpColorHex == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpColorHex)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(18, _tmp.toLong())
        // Timestamps are stored unchanged as 64-bit integers. A lastOpenedAtMillis of 0 is the
        // value observeRecent filters out.
        statement.bindLong(19, entity.createdAtMillis)
        statement.bindLong(20, entity.updatedAtMillis)
        statement.bindLong(21, entity.lastOpenedAtMillis)
      }
    }, object : EntityDeleteOrUpdateAdapter<ProjectEntity>() {
      // Full-row update matched on id. It sets every column, including id itself, so the fallback
      // path of upsert overwrites all stored fields with the entity's values, nullable ones
      // included.
      protected override fun createQuery(): String = "UPDATE `project` SET `id` = ?,`name` = ?,`description` = ?,`location` = ?,`serverId` = ?,`remotePath` = ?,`localTreeUri` = ?,`projectTypeId` = ?,`branch` = ?,`environment` = ?,`techStackJson` = ?,`excludedPathsJson` = ?,`sensitivePathsJson` = ?,`packageManager` = ?,`runtime` = ?,`framework` = ?,`colorHex` = ?,`isFavorite` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ?,`lastOpenedAtMillis` = ? WHERE `id` = ?"

      // Binds the same 21 values in the same order as the insert, then binds the id once more for
      // the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: ProjectEntity) {
        statement.bindText(1, entity.id)
        // Positions 1 to 21 line up with the SET list exactly as they line up with the INSERT
        // column list.
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, __ProjectLocation_enumToString(entity.location))
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpServerId)
        }
        val _tmpRemotePath: String? = entity.remotePath
        if (_tmpRemotePath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRemotePath)
        }
        val _tmpLocalTreeUri: String? = entity.localTreeUri
        if (_tmpLocalTreeUri == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocalTreeUri)
        }
        statement.bindText(8, entity.projectTypeId)
        val _tmpBranch: String? = entity.branch
        if (_tmpBranch == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBranch)
        }
        // The environment is converted the same way as in the insert, so both paths store
        // identical text.
        statement.bindText(10, __ServerEnvironment_enumToString(entity.environment))
        statement.bindText(11, entity.techStackJson)
        statement.bindText(12, entity.excludedPathsJson)
        statement.bindText(13, entity.sensitivePathsJson)
        val _tmpPackageManager: String? = entity.packageManager
        if (_tmpPackageManager == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPackageManager)
        }
        val _tmpRuntime: String? = entity.runtime
        if (_tmpRuntime == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpRuntime)
        }
        val _tmpFramework: String? = entity.framework
        if (_tmpFramework == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpFramework)
        }
        val _tmpColorHex: String? = entity.colorHex
        if (_tmpColorHex == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpColorHex)
        }
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(18, _tmp.toLong())
        statement.bindLong(19, entity.createdAtMillis)
        statement.bindLong(20, entity.updatedAtMillis)
        statement.bindLong(21, entity.lastOpenedAtMillis)
        // Position 22 is the WHERE id. Because it is the same id as position 1, the row keeps its
        // key: for id p1 the statement runs SET id = 'p1' … WHERE id = 'p1'.
        statement.bindText(22, entity.id)
      }
    })
  }

  /**
   * Inserts the project or, if its key already exists, rewrites the existing row. The arguments
   * false and true mean a writable connection inside a transaction, so the insert attempt and the
   * update fallback commit together. Active flows re-query only after that commit.
   */
  public override suspend fun upsert(project: ProjectEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfProjectEntity.upsert(_connection, project)
  }

  /**
   * Emits the whole project list, then emits it again whenever the project table changes.
   */
  public override fun observeAll(): Flow<List<ProjectEntity>> {
    // Favorites come first, because isFavorite 1 sorts before 0 under DESC; then the most recently
    // opened; then name. For example, a favorite opened at 100 sorts before non-favorites Beta and
    // Alpha, both opened at 500, and those two come out as Alpha then Beta. The name sort uses
    // SQLite's default binary collation, so uppercase ASCII names sort before lowercase ones.
    val _sql: String = "SELECT * FROM project ORDER BY isFavorite DESC, lastOpenedAtMillis DESC, name ASC"
    // The array names the tables whose changes re-run this block. The false means the query runs
    // without an enclosing transaction.
    return createFlow(__db, false, arrayOf("project")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement even when a column lookup or an enum
      // conversion throws.
      try {
        // Indexes are resolved by column name, so the order in which SELECT * returns columns does
        // not matter. A missing column throws instead of being read from the wrong position.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(_stmt, "remotePath")
        val _columnIndexOfLocalTreeUri: Int = getColumnIndexOrThrow(_stmt, "localTreeUri")
        val _columnIndexOfProjectTypeId: Int = getColumnIndexOrThrow(_stmt, "projectTypeId")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfTechStackJson: Int = getColumnIndexOrThrow(_stmt, "techStackJson")
        val _columnIndexOfExcludedPathsJson: Int = getColumnIndexOrThrow(_stmt, "excludedPathsJson")
        val _columnIndexOfSensitivePathsJson: Int = getColumnIndexOrThrow(_stmt, "sensitivePathsJson")
        val _columnIndexOfPackageManager: Int = getColumnIndexOrThrow(_stmt, "packageManager")
        val _columnIndexOfRuntime: Int = getColumnIndexOrThrow(_stmt, "runtime")
        val _columnIndexOfFramework: Int = getColumnIndexOrThrow(_stmt, "framework")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfLastOpenedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAtMillis")
        // An empty table yields an empty list, not null.
        val _result: MutableList<ProjectEntity> = mutableListOf()
        // Each step() call advances one row and returns false after the last row, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: ProjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLocation: ProjectLocation
          // A stored location other than CONNECTOR, LOCAL or REMOTE_SSH throws
          // IllegalArgumentException. That fails the whole query and this emission rather than
          // skipping the one row.
          _tmpLocation = __ProjectLocation_stringToEnum(_stmt.getText(_columnIndexOfLocation))
          // Each nullable column is checked with isNull before getText, so SQL NULL becomes Kotlin
          // null instead of being read as text.
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          val _tmpLocalTreeUri: String?
          if (_stmt.isNull(_columnIndexOfLocalTreeUri)) {
            _tmpLocalTreeUri = null
          } else {
            _tmpLocalTreeUri = _stmt.getText(_columnIndexOfLocalTreeUri)
          }
          val _tmpProjectTypeId: String
          _tmpProjectTypeId = _stmt.getText(_columnIndexOfProjectTypeId)
          val _tmpBranch: String?
          if (_stmt.isNull(_columnIndexOfBranch)) {
            _tmpBranch = null
          } else {
            _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          }
          val _tmpEnvironment: ServerEnvironment
          _tmpEnvironment = __ServerEnvironment_stringToEnum(_stmt.getText(_columnIndexOfEnvironment))
          val _tmpTechStackJson: String
          _tmpTechStackJson = _stmt.getText(_columnIndexOfTechStackJson)
          val _tmpExcludedPathsJson: String
          _tmpExcludedPathsJson = _stmt.getText(_columnIndexOfExcludedPathsJson)
          val _tmpSensitivePathsJson: String
          _tmpSensitivePathsJson = _stmt.getText(_columnIndexOfSensitivePathsJson)
          val _tmpPackageManager: String?
          if (_stmt.isNull(_columnIndexOfPackageManager)) {
            _tmpPackageManager = null
          } else {
            _tmpPackageManager = _stmt.getText(_columnIndexOfPackageManager)
          }
          val _tmpRuntime: String?
          if (_stmt.isNull(_columnIndexOfRuntime)) {
            _tmpRuntime = null
          } else {
            _tmpRuntime = _stmt.getText(_columnIndexOfRuntime)
          }
          val _tmpFramework: String?
          if (_stmt.isNull(_columnIndexOfFramework)) {
            _tmpFramework = null
          } else {
            _tmpFramework = _stmt.getText(_columnIndexOfFramework)
          }
          val _tmpColorHex: String?
          if (_stmt.isNull(_columnIndexOfColorHex)) {
            _tmpColorHex = null
          } else {
            _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          }
          val _tmp: Int
          // Any nonzero integer reads as true, so a stored 2 is still a favorite; only 0 reads as
          // false.
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpLastOpenedAtMillis: Long
          _tmpLastOpenedAtMillis = _stmt.getLong(_columnIndexOfLastOpenedAtMillis)
          // The arguments are positional and must follow ProjectEntity's constructor parameter
          // order. Swapping two String fields here would still compile but would mix up the
          // values.
          _item =
              ProjectEntity(_tmpId,_tmpName,_tmpDescription,_tmpLocation,_tmpServerId,_tmpRemotePath,_tmpLocalTreeUri,_tmpProjectTypeId,_tmpBranch,_tmpEnvironment,_tmpTechStackJson,_tmpExcludedPathsJson,_tmpSensitivePathsJson,_tmpPackageManager,_tmpRuntime,_tmpFramework,_tmpColorHex,_tmpIsFavorite,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpLastOpenedAtMillis)
          _result.add(_item)
        }
        // The list is the block's result, which createFlow emits to collectors.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches a single project. It emits null while no row has this id, and the row once one exists,
   * checking again on every project-table change.
   */
  public override fun observeById(id: String): Flow<ProjectEntity?> {
    val _sql: String = "SELECT * FROM project WHERE id = ?"
    // Watches the whole table, so a change to any project re-runs this lookup, even when the
    // watched row did not change.
    return createFlow(__db, false, arrayOf("project")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter rather than placed in the SQL text, so any characters in
        // it are matched literally.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(_stmt, "remotePath")
        val _columnIndexOfLocalTreeUri: Int = getColumnIndexOrThrow(_stmt, "localTreeUri")
        val _columnIndexOfProjectTypeId: Int = getColumnIndexOrThrow(_stmt, "projectTypeId")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfTechStackJson: Int = getColumnIndexOrThrow(_stmt, "techStackJson")
        val _columnIndexOfExcludedPathsJson: Int = getColumnIndexOrThrow(_stmt, "excludedPathsJson")
        val _columnIndexOfSensitivePathsJson: Int = getColumnIndexOrThrow(_stmt, "sensitivePathsJson")
        val _columnIndexOfPackageManager: Int = getColumnIndexOrThrow(_stmt, "packageManager")
        val _columnIndexOfRuntime: Int = getColumnIndexOrThrow(_stmt, "runtime")
        val _columnIndexOfFramework: Int = getColumnIndexOrThrow(_stmt, "framework")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfLastOpenedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAtMillis")
        // Declared without a value so that each branch below must assign it exactly once.
        val _result: ProjectEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLocation: ProjectLocation
          _tmpLocation = __ProjectLocation_stringToEnum(_stmt.getText(_columnIndexOfLocation))
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          val _tmpLocalTreeUri: String?
          if (_stmt.isNull(_columnIndexOfLocalTreeUri)) {
            _tmpLocalTreeUri = null
          } else {
            _tmpLocalTreeUri = _stmt.getText(_columnIndexOfLocalTreeUri)
          }
          val _tmpProjectTypeId: String
          _tmpProjectTypeId = _stmt.getText(_columnIndexOfProjectTypeId)
          val _tmpBranch: String?
          if (_stmt.isNull(_columnIndexOfBranch)) {
            _tmpBranch = null
          } else {
            _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          }
          val _tmpEnvironment: ServerEnvironment
          _tmpEnvironment = __ServerEnvironment_stringToEnum(_stmt.getText(_columnIndexOfEnvironment))
          val _tmpTechStackJson: String
          _tmpTechStackJson = _stmt.getText(_columnIndexOfTechStackJson)
          val _tmpExcludedPathsJson: String
          _tmpExcludedPathsJson = _stmt.getText(_columnIndexOfExcludedPathsJson)
          val _tmpSensitivePathsJson: String
          _tmpSensitivePathsJson = _stmt.getText(_columnIndexOfSensitivePathsJson)
          val _tmpPackageManager: String?
          if (_stmt.isNull(_columnIndexOfPackageManager)) {
            _tmpPackageManager = null
          } else {
            _tmpPackageManager = _stmt.getText(_columnIndexOfPackageManager)
          }
          val _tmpRuntime: String?
          if (_stmt.isNull(_columnIndexOfRuntime)) {
            _tmpRuntime = null
          } else {
            _tmpRuntime = _stmt.getText(_columnIndexOfRuntime)
          }
          val _tmpFramework: String?
          if (_stmt.isNull(_columnIndexOfFramework)) {
            _tmpFramework = null
          } else {
            _tmpFramework = _stmt.getText(_columnIndexOfFramework)
          }
          val _tmpColorHex: String?
          if (_stmt.isNull(_columnIndexOfColorHex)) {
            _tmpColorHex = null
          } else {
            _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpLastOpenedAtMillis: Long
          _tmpLastOpenedAtMillis = _stmt.getLong(_columnIndexOfLastOpenedAtMillis)
          _result =
              ProjectEntity(_tmpId,_tmpName,_tmpDescription,_tmpLocation,_tmpServerId,_tmpRemotePath,_tmpLocalTreeUri,_tmpProjectTypeId,_tmpBranch,_tmpEnvironment,_tmpTechStackJson,_tmpExcludedPathsJson,_tmpSensitivePathsJson,_tmpPackageManager,_tmpRuntime,_tmpFramework,_tmpColorHex,_tmpIsFavorite,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpLastOpenedAtMillis)
        } else {
          // No match gives null rather than an exception. The same null is emitted again if the
          // row is deleted later.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup by id that suspends until the query finishes. The mapping is the same as in
   * observeById.
   */
  public override suspend fun getById(id: String): ProjectEntity? {
    val _sql: String = "SELECT * FROM project WHERE id = ?"
    // The arguments true and false mean a read-only connection and no transaction, which is all a
    // single SELECT needs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // If a column lookup throws here, the finally still closes the statement, and the
        // exception reaches the caller of getById.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(_stmt, "remotePath")
        val _columnIndexOfLocalTreeUri: Int = getColumnIndexOrThrow(_stmt, "localTreeUri")
        val _columnIndexOfProjectTypeId: Int = getColumnIndexOrThrow(_stmt, "projectTypeId")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfTechStackJson: Int = getColumnIndexOrThrow(_stmt, "techStackJson")
        val _columnIndexOfExcludedPathsJson: Int = getColumnIndexOrThrow(_stmt, "excludedPathsJson")
        val _columnIndexOfSensitivePathsJson: Int = getColumnIndexOrThrow(_stmt, "sensitivePathsJson")
        val _columnIndexOfPackageManager: Int = getColumnIndexOrThrow(_stmt, "packageManager")
        val _columnIndexOfRuntime: Int = getColumnIndexOrThrow(_stmt, "runtime")
        val _columnIndexOfFramework: Int = getColumnIndexOrThrow(_stmt, "framework")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfLastOpenedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAtMillis")
        val _result: ProjectEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLocation: ProjectLocation
          _tmpLocation = __ProjectLocation_stringToEnum(_stmt.getText(_columnIndexOfLocation))
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          val _tmpLocalTreeUri: String?
          if (_stmt.isNull(_columnIndexOfLocalTreeUri)) {
            _tmpLocalTreeUri = null
          } else {
            _tmpLocalTreeUri = _stmt.getText(_columnIndexOfLocalTreeUri)
          }
          val _tmpProjectTypeId: String
          _tmpProjectTypeId = _stmt.getText(_columnIndexOfProjectTypeId)
          val _tmpBranch: String?
          if (_stmt.isNull(_columnIndexOfBranch)) {
            _tmpBranch = null
          } else {
            _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          }
          val _tmpEnvironment: ServerEnvironment
          _tmpEnvironment = __ServerEnvironment_stringToEnum(_stmt.getText(_columnIndexOfEnvironment))
          val _tmpTechStackJson: String
          _tmpTechStackJson = _stmt.getText(_columnIndexOfTechStackJson)
          val _tmpExcludedPathsJson: String
          _tmpExcludedPathsJson = _stmt.getText(_columnIndexOfExcludedPathsJson)
          val _tmpSensitivePathsJson: String
          _tmpSensitivePathsJson = _stmt.getText(_columnIndexOfSensitivePathsJson)
          val _tmpPackageManager: String?
          if (_stmt.isNull(_columnIndexOfPackageManager)) {
            _tmpPackageManager = null
          } else {
            _tmpPackageManager = _stmt.getText(_columnIndexOfPackageManager)
          }
          val _tmpRuntime: String?
          if (_stmt.isNull(_columnIndexOfRuntime)) {
            _tmpRuntime = null
          } else {
            _tmpRuntime = _stmt.getText(_columnIndexOfRuntime)
          }
          val _tmpFramework: String?
          if (_stmt.isNull(_columnIndexOfFramework)) {
            _tmpFramework = null
          } else {
            _tmpFramework = _stmt.getText(_columnIndexOfFramework)
          }
          val _tmpColorHex: String?
          if (_stmt.isNull(_columnIndexOfColorHex)) {
            _tmpColorHex = null
          } else {
            _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpLastOpenedAtMillis: Long
          _tmpLastOpenedAtMillis = _stmt.getLong(_columnIndexOfLastOpenedAtMillis)
          _result =
              ProjectEntity(_tmpId,_tmpName,_tmpDescription,_tmpLocation,_tmpServerId,_tmpRemotePath,_tmpLocalTreeUri,_tmpProjectTypeId,_tmpBranch,_tmpEnvironment,_tmpTechStackJson,_tmpExcludedPathsJson,_tmpSensitivePathsJson,_tmpPackageManager,_tmpRuntime,_tmpFramework,_tmpColorHex,_tmpIsFavorite,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpLastOpenedAtMillis)
        } else {
          // An unknown id returns null, so callers must handle a missing project.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the projects attached to one server, sorted by name, and emits again on every
   * project-table change.
   */
  public override fun observeByServer(serverId: String): Flow<List<ProjectEntity>> {
    // serverId = ? never matches rows whose serverId is NULL, so projects without a server never
    // appear here. The name order uses binary collation, as in observeAll.
    val _sql: String = "SELECT * FROM project WHERE serverId = ? ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("project")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(_stmt, "remotePath")
        val _columnIndexOfLocalTreeUri: Int = getColumnIndexOrThrow(_stmt, "localTreeUri")
        val _columnIndexOfProjectTypeId: Int = getColumnIndexOrThrow(_stmt, "projectTypeId")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfTechStackJson: Int = getColumnIndexOrThrow(_stmt, "techStackJson")
        val _columnIndexOfExcludedPathsJson: Int = getColumnIndexOrThrow(_stmt, "excludedPathsJson")
        val _columnIndexOfSensitivePathsJson: Int = getColumnIndexOrThrow(_stmt, "sensitivePathsJson")
        val _columnIndexOfPackageManager: Int = getColumnIndexOrThrow(_stmt, "packageManager")
        val _columnIndexOfRuntime: Int = getColumnIndexOrThrow(_stmt, "runtime")
        val _columnIndexOfFramework: Int = getColumnIndexOrThrow(_stmt, "framework")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfLastOpenedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAtMillis")
        // A server with no projects yields an empty list.
        val _result: MutableList<ProjectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLocation: ProjectLocation
          _tmpLocation = __ProjectLocation_stringToEnum(_stmt.getText(_columnIndexOfLocation))
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          val _tmpLocalTreeUri: String?
          if (_stmt.isNull(_columnIndexOfLocalTreeUri)) {
            _tmpLocalTreeUri = null
          } else {
            _tmpLocalTreeUri = _stmt.getText(_columnIndexOfLocalTreeUri)
          }
          val _tmpProjectTypeId: String
          _tmpProjectTypeId = _stmt.getText(_columnIndexOfProjectTypeId)
          val _tmpBranch: String?
          if (_stmt.isNull(_columnIndexOfBranch)) {
            _tmpBranch = null
          } else {
            _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          }
          val _tmpEnvironment: ServerEnvironment
          _tmpEnvironment = __ServerEnvironment_stringToEnum(_stmt.getText(_columnIndexOfEnvironment))
          val _tmpTechStackJson: String
          _tmpTechStackJson = _stmt.getText(_columnIndexOfTechStackJson)
          val _tmpExcludedPathsJson: String
          _tmpExcludedPathsJson = _stmt.getText(_columnIndexOfExcludedPathsJson)
          val _tmpSensitivePathsJson: String
          _tmpSensitivePathsJson = _stmt.getText(_columnIndexOfSensitivePathsJson)
          val _tmpPackageManager: String?
          if (_stmt.isNull(_columnIndexOfPackageManager)) {
            _tmpPackageManager = null
          } else {
            _tmpPackageManager = _stmt.getText(_columnIndexOfPackageManager)
          }
          val _tmpRuntime: String?
          if (_stmt.isNull(_columnIndexOfRuntime)) {
            _tmpRuntime = null
          } else {
            _tmpRuntime = _stmt.getText(_columnIndexOfRuntime)
          }
          val _tmpFramework: String?
          if (_stmt.isNull(_columnIndexOfFramework)) {
            _tmpFramework = null
          } else {
            _tmpFramework = _stmt.getText(_columnIndexOfFramework)
          }
          val _tmpColorHex: String?
          if (_stmt.isNull(_columnIndexOfColorHex)) {
            _tmpColorHex = null
          } else {
            _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpLastOpenedAtMillis: Long
          _tmpLastOpenedAtMillis = _stmt.getLong(_columnIndexOfLastOpenedAtMillis)
          _item =
              ProjectEntity(_tmpId,_tmpName,_tmpDescription,_tmpLocation,_tmpServerId,_tmpRemotePath,_tmpLocalTreeUri,_tmpProjectTypeId,_tmpBranch,_tmpEnvironment,_tmpTechStackJson,_tmpExcludedPathsJson,_tmpSensitivePathsJson,_tmpPackageManager,_tmpRuntime,_tmpFramework,_tmpColorHex,_tmpIsFavorite,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpLastOpenedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live count of the projects attached to one server, as Int.
   */
  public override fun observeCountForServer(serverId: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM project WHERE serverId = ?"
    return createFlow(__db, false, arrayOf("project")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        val _result: Int
        // COUNT(*) always yields exactly one row, which is 0 when nothing matches. The else branch
        // also returns 0 in case step finds no row.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column. The Long count is narrowed to Int, which is exact
          // for any count below about 2.1 billion.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the most recently opened projects, newest first, with at most limit rows.
   */
  public override fun observeRecent(limit: Int): Flow<List<ProjectEntity>> {
    // lastOpenedAtMillis > 0 drops projects that were never opened and still hold 0. For example,
    // with limit 3 and open times 900, 500, 0 and 700, the result is the rows at 900, 700 and 500.
    // In SQLite a limit of 0 returns no rows, and a negative limit means no cap.
    val _sql: String = "SELECT * FROM project WHERE lastOpenedAtMillis > 0 ORDER BY lastOpenedAtMillis DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("project")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is bound as an integer parameter because LIMIT takes a number.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(_stmt, "remotePath")
        val _columnIndexOfLocalTreeUri: Int = getColumnIndexOrThrow(_stmt, "localTreeUri")
        val _columnIndexOfProjectTypeId: Int = getColumnIndexOrThrow(_stmt, "projectTypeId")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfTechStackJson: Int = getColumnIndexOrThrow(_stmt, "techStackJson")
        val _columnIndexOfExcludedPathsJson: Int = getColumnIndexOrThrow(_stmt, "excludedPathsJson")
        val _columnIndexOfSensitivePathsJson: Int = getColumnIndexOrThrow(_stmt, "sensitivePathsJson")
        val _columnIndexOfPackageManager: Int = getColumnIndexOrThrow(_stmt, "packageManager")
        val _columnIndexOfRuntime: Int = getColumnIndexOrThrow(_stmt, "runtime")
        val _columnIndexOfFramework: Int = getColumnIndexOrThrow(_stmt, "framework")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfLastOpenedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAtMillis")
        val _result: MutableList<ProjectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLocation: ProjectLocation
          _tmpLocation = __ProjectLocation_stringToEnum(_stmt.getText(_columnIndexOfLocation))
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          val _tmpLocalTreeUri: String?
          if (_stmt.isNull(_columnIndexOfLocalTreeUri)) {
            _tmpLocalTreeUri = null
          } else {
            _tmpLocalTreeUri = _stmt.getText(_columnIndexOfLocalTreeUri)
          }
          val _tmpProjectTypeId: String
          _tmpProjectTypeId = _stmt.getText(_columnIndexOfProjectTypeId)
          val _tmpBranch: String?
          if (_stmt.isNull(_columnIndexOfBranch)) {
            _tmpBranch = null
          } else {
            _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          }
          val _tmpEnvironment: ServerEnvironment
          _tmpEnvironment = __ServerEnvironment_stringToEnum(_stmt.getText(_columnIndexOfEnvironment))
          val _tmpTechStackJson: String
          _tmpTechStackJson = _stmt.getText(_columnIndexOfTechStackJson)
          val _tmpExcludedPathsJson: String
          _tmpExcludedPathsJson = _stmt.getText(_columnIndexOfExcludedPathsJson)
          val _tmpSensitivePathsJson: String
          _tmpSensitivePathsJson = _stmt.getText(_columnIndexOfSensitivePathsJson)
          val _tmpPackageManager: String?
          if (_stmt.isNull(_columnIndexOfPackageManager)) {
            _tmpPackageManager = null
          } else {
            _tmpPackageManager = _stmt.getText(_columnIndexOfPackageManager)
          }
          val _tmpRuntime: String?
          if (_stmt.isNull(_columnIndexOfRuntime)) {
            _tmpRuntime = null
          } else {
            _tmpRuntime = _stmt.getText(_columnIndexOfRuntime)
          }
          val _tmpFramework: String?
          if (_stmt.isNull(_columnIndexOfFramework)) {
            _tmpFramework = null
          } else {
            _tmpFramework = _stmt.getText(_columnIndexOfFramework)
          }
          val _tmpColorHex: String?
          if (_stmt.isNull(_columnIndexOfColorHex)) {
            _tmpColorHex = null
          } else {
            _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpLastOpenedAtMillis: Long
          _tmpLastOpenedAtMillis = _stmt.getLong(_columnIndexOfLastOpenedAtMillis)
          _item =
              ProjectEntity(_tmpId,_tmpName,_tmpDescription,_tmpLocation,_tmpServerId,_tmpRemotePath,_tmpLocalTreeUri,_tmpProjectTypeId,_tmpBranch,_tmpEnvironment,_tmpTechStackJson,_tmpExcludedPathsJson,_tmpSensitivePathsJson,_tmpPackageManager,_tmpRuntime,_tmpFramework,_tmpColorHex,_tmpIsFavorite,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpLastOpenedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the project with this id inside a write transaction. An unknown id changes nothing and
   * raises no error, and flows are notified either way after commit.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM project WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step runs the DELETE; it returns no rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records when a project was opened, which feeds observeRecent and the second sort key of
   * observeAll. Only lastOpenedAtMillis changes; updatedAtMillis keeps its old value.
   */
  public override suspend fun markOpened(id: String, timestamp: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE project SET lastOpenedAtMillis = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // _argIndex follows the order of the ? marks: the timestamp is first and the id second.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets or clears the branch and writes the caller's timestamp to updatedAtMillis in the same
   * statement, so the two never disagree.
   */
  public override suspend fun updateBranch(
    id: String,
    branch: String?,
    timestamp: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE project SET branch = ?, updatedAtMillis = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // A null branch is written as SQL NULL, which clears the stored value; readers then see
      // null.
      if (branch == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, branch)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      // When no row matches the id, the UPDATE changes nothing and raises no error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the favorite flag without touching updatedAtMillis. The change moves the project within
   * observeAll's ordering.
   */
  public override suspend fun setFavorite(id: String, favorite: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE project SET isFavorite = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Stored as 1 or 0 to match how the entity adapters write isFavorite.
      val _tmp: Int = if (favorite) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Works like updateBranch but for colorHex: null clears the color, and updatedAtMillis is set to
   * timestamp.
   */
  public override suspend fun updateColor(
    id: String,
    colorHex: String?,
    timestamp: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE project SET colorHex = ?, updatedAtMillis = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (colorHex == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, colorHex)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      // The statement runs once. Its position 3 id must be the same key that upsert stored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps each ProjectLocation to the text stored in the location column. The when is exhaustive,
   * so a new constant will not compile until it gets a mapping here.
   */
  private fun __ProjectLocation_enumToString(_value: ProjectLocation): String = when (_value) {
    ProjectLocation.LOCAL -> "LOCAL"
    ProjectLocation.REMOTE_SSH -> "REMOTE_SSH"
    ProjectLocation.CONNECTOR -> "CONNECTOR"
  }

  /**
   * Maps ServerEnvironment the same way. Every string written here must also be accepted by
   * __ServerEnvironment_stringToEnum.
   */
  private fun __ServerEnvironment_enumToString(_value: ServerEnvironment): String = when (_value) {
    ServerEnvironment.PRODUCTION -> "PRODUCTION"
    ServerEnvironment.STAGING -> "STAGING"
    ServerEnvironment.DEVELOPMENT -> "DEVELOPMENT"
    ServerEnvironment.LOCAL -> "LOCAL"
    ServerEnvironment.BUSINESS -> "BUSINESS"
    ServerEnvironment.UNSPECIFIED -> "UNSPECIFIED"
  }

  /**
   * Reverses __ProjectLocation_enumToString. Matching is exact and case-sensitive, so local in
   * lowercase throws, as does a name removed from the enum while stored rows still hold it.
   */
  private fun __ProjectLocation_stringToEnum(_value: String): ProjectLocation = when (_value) {
    "CONNECTOR" -> ProjectLocation.CONNECTOR
    "LOCAL" -> ProjectLocation.LOCAL
    "REMOTE_SSH" -> ProjectLocation.REMOTE_SSH
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: ${_value}")
  }

  /**
   * Reverses __ServerEnvironment_enumToString with exact matching. Unknown text throws
   * IllegalArgumentException and fails the read that met it.
   */
  private fun __ServerEnvironment_stringToEnum(_value: String): ServerEnvironment = when (_value) {
    "PRODUCTION" -> ServerEnvironment.PRODUCTION
    "STAGING" -> ServerEnvironment.STAGING
    "BUSINESS" -> ServerEnvironment.BUSINESS
    "LOCAL" -> ServerEnvironment.LOCAL
    "UNSPECIFIED" -> ServerEnvironment.UNSPECIFIED
    "DEVELOPMENT" -> ServerEnvironment.DEVELOPMENT
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: ${_value}")
  }

  /**
   * Reports the type converters this DAO depends on.
   */
  public companion object {
    /**
     * The list is empty because the enums and the boolean are converted by the private code in
     * this class rather than by registered converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
