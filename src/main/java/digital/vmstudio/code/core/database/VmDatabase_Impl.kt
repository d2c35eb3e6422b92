/*
 * Defines the SQLite schema for the app's database: nineteen tables covering servers, host keys,
 * projects and their child records, conversations, messages, tool runs, agent tasks, git state,
 * connectors, transfers, activity, credential references and workspaces. The open delegate is the
 * centre: createAllTables builds a fresh file, onOpen turns on foreign keys and starts change
 * tracking on every connection, and onValidateSchema compares each live table against the expected
 * layout before the database is used. The invalidation tracker, clearAllTables and dropAllTables
 * all name the same nineteen tables, so a new table must be added to every list. Each DAO is built
 * lazily once and shares this database instance.
 */
package digital.vmstudio.code.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import digital.vmstudio.code.core.database.dao.ActivityDao
import digital.vmstudio.code.core.database.dao.ActivityDao_Impl
import digital.vmstudio.code.core.database.dao.AgentTaskDao
import digital.vmstudio.code.core.database.dao.AgentTaskDao_Impl
import digital.vmstudio.code.core.database.dao.ConnectorDao
import digital.vmstudio.code.core.database.dao.ConnectorDao_Impl
import digital.vmstudio.code.core.database.dao.ConversationDao
import digital.vmstudio.code.core.database.dao.ConversationDao_Impl
import digital.vmstudio.code.core.database.dao.CredentialReferenceDao
import digital.vmstudio.code.core.database.dao.CredentialReferenceDao_Impl
import digital.vmstudio.code.core.database.dao.FileCacheDao
import digital.vmstudio.code.core.database.dao.FileCacheDao_Impl
import digital.vmstudio.code.core.database.dao.GitRepositoryDao
import digital.vmstudio.code.core.database.dao.GitRepositoryDao_Impl
import digital.vmstudio.code.core.database.dao.KnownHostKeyDao
import digital.vmstudio.code.core.database.dao.KnownHostKeyDao_Impl
import digital.vmstudio.code.core.database.dao.MessageDao
import digital.vmstudio.code.core.database.dao.MessageDao_Impl
import digital.vmstudio.code.core.database.dao.ProjectCommandDao
import digital.vmstudio.code.core.database.dao.ProjectCommandDao_Impl
import digital.vmstudio.code.core.database.dao.ProjectDao
import digital.vmstudio.code.core.database.dao.ProjectDao_Impl
import digital.vmstudio.code.core.database.dao.ProjectEnvVarDao
import digital.vmstudio.code.core.database.dao.ProjectEnvVarDao_Impl
import digital.vmstudio.code.core.database.dao.ProjectInstructionDao
import digital.vmstudio.code.core.database.dao.ProjectInstructionDao_Impl
import digital.vmstudio.code.core.database.dao.RecentFileDao
import digital.vmstudio.code.core.database.dao.RecentFileDao_Impl
import digital.vmstudio.code.core.database.dao.ServerDao
import digital.vmstudio.code.core.database.dao.ServerDao_Impl
import digital.vmstudio.code.core.database.dao.ToolExecutionDao
import digital.vmstudio.code.core.database.dao.ToolExecutionDao_Impl
import digital.vmstudio.code.core.database.dao.TransferDao
import digital.vmstudio.code.core.database.dao.TransferDao_Impl
import digital.vmstudio.code.core.database.dao.WorkspaceDao
import digital.vmstudio.code.core.database.dao.WorkspaceDao_Impl

import kotlin.reflect.KClass

/**
 * Silences unchecked and impossible-cast warnings for the whole class; it changes no runtime
 * behaviour.
 */
@Suppress(
  "UNCHECKED_CAST",
  "CAST_NEVER_SUCCEEDS"
)
/**
 * Concrete database class: it supplies the schema, the schema check, change tracking, table
 * clearing and the DAO accessors that VmDatabase declares. Every DAO built here gets this same
 * instance, so all of them share one set of connections and one invalidation tracker.
 */
public class VmDatabase_Impl : VmDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so even if two threads call serverDao() at once, only
   * one ServerDao_Impl is created and both get it. The same holds for each of the lazy DAO fields
   * below. Nothing is built until the accessor is first called, so an unused DAO costs nothing.
   * Passing this ties the DAO to this database instance; a DAO must not outlive the database it
   * was built with.
   */
  private val serverDaoLazy: Lazy<ServerDao> = lazy {
    ServerDao_Impl(this)
  }

  /**
   * Same lazy, single-instance pattern as serverDaoLazy; the instance is returned by
   * knownHostKeyDao().
   */
  private val knownHostKeyDaoLazy: Lazy<KnownHostKeyDao> = lazy {
    KnownHostKeyDao_Impl(this)
  }

  private val projectDaoLazy: Lazy<ProjectDao> = lazy {
    ProjectDao_Impl(this)
  }

  private val projectCommandDaoLazy: Lazy<ProjectCommandDao> = lazy {
    ProjectCommandDao_Impl(this)
  }

  private val projectInstructionDaoLazy: Lazy<ProjectInstructionDao> = lazy {
    ProjectInstructionDao_Impl(this)
  }

  private val projectEnvVarDaoLazy: Lazy<ProjectEnvVarDao> = lazy {
    ProjectEnvVarDao_Impl(this)
  }

  private val recentFileDaoLazy: Lazy<RecentFileDao> = lazy {
    RecentFileDao_Impl(this)
  }

  private val fileCacheDaoLazy: Lazy<FileCacheDao> = lazy {
    FileCacheDao_Impl(this)
  }

  private val conversationDaoLazy: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  private val messageDaoLazy: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val toolExecutionDaoLazy: Lazy<ToolExecutionDao> = lazy {
    ToolExecutionDao_Impl(this)
  }

  private val agentTaskDaoLazy: Lazy<AgentTaskDao> = lazy {
    AgentTaskDao_Impl(this)
  }

  private val gitRepositoryDaoLazy: Lazy<GitRepositoryDao> = lazy {
    GitRepositoryDao_Impl(this)
  }

  private val connectorDaoLazy: Lazy<ConnectorDao> = lazy {
    ConnectorDao_Impl(this)
  }

  private val transferDaoLazy: Lazy<TransferDao> = lazy {
    TransferDao_Impl(this)
  }

  private val activityDaoLazy: Lazy<ActivityDao> = lazy {
    ActivityDao_Impl(this)
  }

  private val credentialReferenceDaoLazy: Lazy<CredentialReferenceDao> = lazy {
    CredentialReferenceDao_Impl(this)
  }

  /**
   * Last of the lazy DAO fields. Every field in this group is read only through its matching
   * override at the end of the class. A new DAO needs a field here, an accessor below, and an
   * entry in getRequiredTypeConverterClasses.
   */
  private val workspaceDaoLazy: Lazy<WorkspaceDao> = lazy {
    WorkspaceDao_Impl(this)
  }

  /**
   * Builds the delegate that the base class runs when a connection opens the file. It creates the
   * tables on a fresh file, clears FTS triggers before migrations, turns on foreign keys at each
   * open, and checks the schema afterwards. The base class calls this method once and keeps the
   * result, so the returned object holds no per-connection state.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 2, is the schema version. The two strings are identity hashes that are
    // compared with the hash stored in room_master_table when the file is opened. The first string
    // must stay equal to the literal written by the INSERT at the end of createAllTables, or a
    // freshly created file would fail that check.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "fd98d887a99b58657dc8094a6908d17a", "2fc3aef49988d5a143371152a38a11e1") {
      // Runs on a file that has no schema yet. Every statement uses IF NOT EXISTS, so running it
      // again over existing tables adds nothing and does not fail. The last two statements write
      // the identity row that later opens check.
      public override fun createAllTables(connection: SQLiteConnection) {
        // server references server_group, which is created a few statements later. SQLite checks a
        // foreign key target only when rows change, not when the table is declared, so this order
        // is allowed. Deleting a group sets groupId to NULL on its servers instead of deleting
        // them. The three credential id columns have no foreign key, so nothing in the database
        // keeps them pointing at existing credential_reference rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `server` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `host` TEXT NOT NULL, `port` INTEGER NOT NULL, `username` TEXT NOT NULL, `authMethod` TEXT NOT NULL, `passwordCredentialId` TEXT, `privateKeyCredentialId` TEXT, `passphraseCredentialId` TEXT, `groupId` TEXT, `environment` TEXT NOT NULL, `connectTimeoutMillis` INTEGER NOT NULL, `keepAliveIntervalSeconds` INTEGER NOT NULL, `preferredShell` TEXT, `defaultDirectory` TEXT, `gitLocation` TEXT, `llmModel` TEXT, `notes` TEXT NOT NULL, `colorHex` TEXT, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `lastConnectedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`groupId`) REFERENCES `server_group`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Indexes the child column of the groupId foreign key, so that SET NULL on a group delete,
        // and lookups by group, do not scan the whole server table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_server_groupId` ON `server` (`groupId`)")
        // A non-unique index over host, port and username: two servers may share all three values.
        // Because the index is ordered in that column order, it serves lookups by host alone or by
        // host and port, but not by username alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_server_host_port_username` ON `server` (`host`, `port`, `username`)")
        // Server names must be unique. Inserting a second row named "build" while one already
        // exists violates this index, even if the host differs.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_server_name` ON `server` (`name`)")
        // Groups have unique names, by the index below. sortOrder is only a stored integer;
        // nothing in the schema stops two groups from sharing one value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `server_group` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_server_group_name` ON `server_group` (`name`)")
        // One row per trusted key. The fingerprint and public key are stored as text; nothing in
        // the schema ties a row to a server row, so deleting a server leaves its host keys in
        // place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `known_host_key` (`id` TEXT NOT NULL, `host` TEXT NOT NULL, `port` INTEGER NOT NULL, `keyType` TEXT NOT NULL, `fingerprintSha256` TEXT NOT NULL, `publicKeyBase64` TEXT NOT NULL, `firstTrustedAtMillis` INTEGER NOT NULL, `lastSeenAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Only one key per host, port and key type can exist. For example, host h on port 22 can
        // hold one row of type A and one of type B, but a second row of type A for h:22 violates
        // the index. Storing a new key for the same triple therefore needs the old row updated or
        // removed first.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_known_host_key_host_port_keyType` ON `known_host_key` (`host`, `port`, `keyType`)")
        // Central parent table: most per-project tables below cascade from project.id. serverId is
        // nullable with SET NULL, so deleting a server keeps its projects and only detaches them.
        // The *Json columns are plain NOT NULL TEXT; the schema does not check their contents,
        // only that a value is present.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `project` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `location` TEXT NOT NULL, `serverId` TEXT, `remotePath` TEXT, `localTreeUri` TEXT, `projectTypeId` TEXT NOT NULL, `branch` TEXT, `environment` TEXT NOT NULL, `techStackJson` TEXT NOT NULL, `excludedPathsJson` TEXT NOT NULL, `sensitivePathsJson` TEXT NOT NULL, `packageManager` TEXT, `runtime` TEXT, `framework` TEXT, `colorHex` TEXT, `isFavorite` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `lastOpenedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`serverId`) REFERENCES `server`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Indexes the foreign key column, so SET NULL on a server delete does not need a full scan
        // of project.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_project_serverId` ON `project` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_project_name` ON `project` (`name`)")
        // A single-column index on lastOpenedAtMillis lets queries ordered or filtered by that
        // time use the index instead of sorting the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_project_lastOpenedAtMillis` ON `project` (`lastOpenedAtMillis`)")
        // Commands belong to exactly one project: projectId is NOT NULL and CASCADE, so deleting
        // the project deletes its commands. requiresConfirmation is an INTEGER that stores a flag;
        // sortOrder has no uniqueness rule.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `project_command` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `kind` TEXT NOT NULL, `label` TEXT NOT NULL, `command` TEXT NOT NULL, `workingDirectory` TEXT, `requiresConfirmation` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `project`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Supports both the cascade delete and lookups of a project's commands without scanning
        // the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_project_command_projectId` ON `project_command` (`projectId`)")
        // projectId is nullable here, unlike in most child tables, so an instruction can exist
        // without a project. Rows with a NULL projectId are never touched by the project cascade.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `project_instruction` (`id` TEXT NOT NULL, `projectId` TEXT, `scope` TEXT NOT NULL, `path` TEXT NOT NULL, `content` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `project`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The uniqueness covers projectId, scope and path together. SQLite treats NULLs as
        // distinct in a unique index, so two rows (NULL, "global", "docs/x.md") can both be
        // stored, while two rows with the same non-null projectId, scope and path cannot.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_project_instruction_projectId_scope_path` ON `project_instruction` (`projectId`, `scope`, `path`)")
        // Stores env var names and descriptions per project; the schema has no value column. Rows
        // are deleted with their project through CASCADE.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `project_env_var` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `isSensitive` INTEGER NOT NULL, `sourceFile` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `project`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Each name appears at most once per project. The same name, such as "PORT", may exist
        // under different projects.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_project_env_var_projectId_name` ON `project_env_var` (`projectId`, `name`)")
        // Stores per-file editor position for a project. Rows cascade away with their project.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recent_file` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `path` TEXT NOT NULL, `lastOpenedAtMillis` INTEGER NOT NULL, `cursorLine` INTEGER NOT NULL, `cursorColumn` INTEGER NOT NULL, `scrollOffset` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `project`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // One row per project and path. Reopening the same file therefore has to update the
        // existing row; inserting a new row with a fresh id and the same pair violates this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_recent_file_projectId_path` ON `recent_file` (`projectId`, `path`)")
        // Orders recent files by open time across all projects. Filtering to one project uses the
        // unique index above instead.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_file_lastOpenedAtMillis` ON `recent_file` (`lastOpenedAtMillis`)")
        // Records cached copies of remote files. Deleting a project removes these rows but not any
        // file at localPath, since the schema only holds the path text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `file_cache` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `remotePath` TEXT NOT NULL, `localPath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `remoteModifiedAtMillis` INTEGER NOT NULL, `cachedAtMillis` INTEGER NOT NULL, `lastAccessedAtMillis` INTEGER NOT NULL, `hasLocalEdits` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `project`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Each remote path is cached at most once per project, so a refreshed download has to
        // replace or update the existing row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_file_cache_projectId_remotePath` ON `file_cache` (`projectId`, `remotePath`)")
        // Lets queries that pick the least recently accessed entries, for example when trimming
        // the cache, walk the index in order instead of sorting.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_cache_lastAccessedAtMillis` ON `file_cache` (`lastAccessedAtMillis`)")
        // projectId is nullable with CASCADE, so a conversation may stand alone; deleting a
        // project removes only the conversations that point at it. serverId has no foreign key, so
        // deleting a server leaves conversation.serverId unchanged.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation` (`id` TEXT NOT NULL, `projectId` TEXT, `title` TEXT NOT NULL, `providerId` TEXT NOT NULL, `providerSessionId` TEXT, `serverId` TEXT, `workingDirectory` TEXT, `modelId` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `promptTokens` INTEGER NOT NULL, `completionTokens` INTEGER NOT NULL, `isArchived` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `project`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_projectId` ON `conversation` (`projectId`)")
        // Lets conversations be listed by last update without sorting the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_updatedAtMillis` ON `conversation` (`updatedAtMillis`)")
        // Messages cascade from conversation, so deleting a project removes its conversations and,
        // in turn, their messages. This happens in one statement once foreign keys are on.
        // sequence is a plain integer with no uniqueness rule, so two messages in one conversation
        // may share a value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `reasoning` TEXT, `status` TEXT NOT NULL, `errorText` TEXT, `tokenCount` INTEGER NOT NULL, `modelId` TEXT, `createdAtMillis` INTEGER NOT NULL, `sequence` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`conversationId`) REFERENCES `conversation`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The composite index serves queries that filter by conversationId and sort by
        // createdAtMillis; it does not cover ordering by sequence.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_conversationId_createdAtMillis` ON `message` (`conversationId`, `createdAtMillis`)")
        // Tool runs cascade from their conversation. messageId and taskId are nullable and have no
        // foreign key, so deleting a message or an agent task leaves those ids in place on any
        // tool_execution rows that hold them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tool_execution` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `messageId` TEXT, `taskId` TEXT, `toolName` TEXT NOT NULL, `providerCallId` TEXT, `argumentsJson` TEXT NOT NULL, `status` TEXT NOT NULL, `resultText` TEXT, `errorText` TEXT, `requiresApproval` INTEGER NOT NULL, `riskLevel` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `finishedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`conversationId`) REFERENCES `conversation`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Filters by conversation and orders by start time within it, the same pattern as the
        // message index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tool_execution_conversationId_startedAtMillis` ON `tool_execution` (`conversationId`, `startedAtMillis`)")
        // Separate single-column indexes on messageId and taskId allow lookups by either id even
        // without a foreign key on them.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tool_execution_messageId` ON `tool_execution` (`messageId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tool_execution_taskId` ON `tool_execution` (`taskId`)")
        // Tasks must belong to a project; they cascade away with it. conversationId is nullable
        // with no foreign key, so it is not cleared when its conversation is deleted. Every
        // counter and timestamp, completedAtMillis included, is NOT NULL, so a value has to be
        // stored for each even before the task ends.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `agent_task` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `conversationId` TEXT, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `status` TEXT NOT NULL, `priority` TEXT NOT NULL, `changedFilesJson` TEXT NOT NULL, `iterationCount` INTEGER NOT NULL, `commandCount` INTEGER NOT NULL, `promptTokens` INTEGER NOT NULL, `completionTokens` INTEGER NOT NULL, `errorText` TEXT, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `completedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `project`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // With projectId first, this index serves lookups of a project's tasks and of a project's
        // tasks in one status, but not lookups by status alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_agent_task_projectId_status` ON `agent_task` (`projectId`, `status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_agent_task_updatedAtMillis` ON `agent_task` (`updatedAtMillis`)")
        // Holds git state per project; it cascades with the project. credentialId has no foreign
        // key to credential_reference.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `git_repository` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `workingTreePath` TEXT NOT NULL, `remoteName` TEXT NOT NULL, `remoteUrl` TEXT, `defaultBranch` TEXT NOT NULL, `currentBranch` TEXT, `credentialId` TEXT, `userName` TEXT, `userEmail` TEXT, `lastFetchedAtMillis` INTEGER NOT NULL, `aheadCount` INTEGER NOT NULL, `behindCount` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `project`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // A unique index on projectId alone limits each project to at most one git_repository row;
        // adding a second one for the same project violates it.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_git_repository_projectId` ON `git_repository` (`projectId`)")
        // Connectors have no foreign keys at all, so deleting a credential_reference row does not
        // clear accessTokenCredentialId or refreshTokenCredentialId here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connector` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `displayName` TEXT NOT NULL, `accountLabel` TEXT NOT NULL, `status` TEXT NOT NULL, `accessTokenCredentialId` TEXT, `refreshTokenCredentialId` TEXT, `grantedScopesJson` TEXT NOT NULL, `lastErrorText` TEXT, `connectedAtMillis` INTEGER NOT NULL, `tokenExpiresAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Each account label may appear once per connector type. The same label can exist under
        // two different types.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_connector_type_accountLabel` ON `connector` (`type`, `accountLabel`)")
        // transfer has no foreign keys, so deleting a project, server or connector leaves these
        // rows and their ids unchanged. All byte counts are NOT NULL integers; the schema does not
        // require transferredBytes to stay at or below sizeBytes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transfer` (`id` TEXT NOT NULL, `projectId` TEXT, `serverId` TEXT, `connectorId` TEXT, `direction` TEXT NOT NULL, `localPath` TEXT NOT NULL, `remotePath` TEXT NOT NULL, `displayName` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `transferredBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `resumeOffsetBytes` INTEGER NOT NULL, `bytesPerSecond` INTEGER NOT NULL, `errorSummary` TEXT, `attemptCount` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Leading with status lets queries select transfers in one status ordered by creation time
        // from the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_status_createdAtMillis` ON `transfer` (`status`, `createdAtMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_projectId` ON `transfer` (`projectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transfer_serverId` ON `transfer` (`serverId`)")
        // The activity log has no foreign keys, so entries outlive the projects, servers and tasks
        // they name. It is read mainly through the indexes that follow.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity` (`id` TEXT NOT NULL, `timestampMillis` INTEGER NOT NULL, `category` TEXT NOT NULL, `severity` TEXT NOT NULL, `title` TEXT NOT NULL, `detail` TEXT, `projectId` TEXT, `serverId` TEXT, `taskId` TEXT, PRIMARY KEY(`id`))")
        // Each of these four single-column indexes serves one filter or sort. A query that
        // combines, for example, projectId and timestamp order uses at most one of them.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_timestampMillis` ON `activity` (`timestampMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_category` ON `activity` (`category`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_projectId` ON `activity` (`projectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_serverId` ON `activity` (`serverId`)")
        // No index besides the primary key and no foreign key. Other tables store ids that may
        // refer to these rows, but nothing in the schema enforces or cascades them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `credential_reference` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `label` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `expiresAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The *Json columns are NOT NULL TEXT, so an empty workspace still needs some stored text
        // in each. The row cascades with its project.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workspace` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `openTabsJson` TEXT NOT NULL, `activeTabPath` TEXT, `terminalSessionsJson` TEXT NOT NULL, `expandedNodesJson` TEXT NOT NULL, `lastOpenedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `project`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // At most one workspace per project, the same one-to-one rule as git_repository.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_workspace_projectId` ON `workspace` (`projectId`)")
        // room_master_table holds the identity hash that opens compare with the hashes given to
        // the delegate. It is not among the tables dropped, cleared or tracked elsewhere in this
        // class.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row, so writing it again overwrites
        // the hash instead of adding a second row. The literal must equal the first hash passed to
        // RoomOpenDelegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fd98d887a99b58657dc8094a6908d17a')")
      }

      // Drops the nineteen schema tables. Their indexes go with them; room_master_table is left in
      // place. IF EXISTS keeps the call from failing on a file where some tables are absent.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `server`")
        connection.execSQL("DROP TABLE IF EXISTS `server_group`")
        connection.execSQL("DROP TABLE IF EXISTS `known_host_key`")
        connection.execSQL("DROP TABLE IF EXISTS `project`")
        connection.execSQL("DROP TABLE IF EXISTS `project_command`")
        connection.execSQL("DROP TABLE IF EXISTS `project_instruction`")
        connection.execSQL("DROP TABLE IF EXISTS `project_env_var`")
        connection.execSQL("DROP TABLE IF EXISTS `recent_file`")
        connection.execSQL("DROP TABLE IF EXISTS `file_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `conversation`")
        connection.execSQL("DROP TABLE IF EXISTS `message`")
        connection.execSQL("DROP TABLE IF EXISTS `tool_execution`")
        connection.execSQL("DROP TABLE IF EXISTS `agent_task`")
        connection.execSQL("DROP TABLE IF EXISTS `git_repository`")
        connection.execSQL("DROP TABLE IF EXISTS `connector`")
        connection.execSQL("DROP TABLE IF EXISTS `transfer`")
        connection.execSQL("DROP TABLE IF EXISTS `activity`")
        connection.execSQL("DROP TABLE IF EXISTS `credential_reference`")
        connection.execSQL("DROP TABLE IF EXISTS `workspace`")
      }

      // Nothing extra runs after the tables are created, so a new file starts with every table
      // empty apart from the identity row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite keeps foreign key enforcement off unless it is enabled per connection. Without
        // this line, deleting a project would leave orphaned commands, conversations and other
        // child rows, and deleting a server would leave stale serverId values in project.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection for the tables listed in
        // createInvalidationTracker, so that writes made through the DAOs reach observers of those
        // tables.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. It removes FTS sync triggers left in the file so that a
      // migration altering tables is not blocked by them. This schema itself declares no FTS
      // tables, which the empty shadow table map also reflects.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work is done after migrations. Validation in onValidateSchema still runs, so a
      // migration that produced a different layout is still caught there.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks each table in a fixed order and returns the first mismatch, so one failure hides
      // any later ones. Every expected description here must match createAllTables exactly: adding
      // a column, changing nullability or renaming an index in one place without the other makes
      // this return false on the next open. Only a pass through all nineteen tables reaches the
      // success result.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // TableInfo.Column takes the name, declared type, not-null flag, primary key position,
        // default value and origin. A default of null means the expected column has no DEFAULT
        // clause; one added in the CREATE statement would not match.
        val columnsServer: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary key position 1 marks id as the first, and only, primary key column. Every other
        // column uses 0, meaning it is not part of the key.
        columnsServer.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("host", TableInfo.Column("host", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("username", TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("authMethod", TableInfo.Column("authMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false flag matches the column declared without NOT NULL. Changing either side alone
        // fails validation.
        columnsServer.put("passwordCredentialId", TableInfo.Column("passwordCredentialId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("privateKeyCredentialId", TableInfo.Column("privateKeyCredentialId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("passphraseCredentialId", TableInfo.Column("passphraseCredentialId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("environment", TableInfo.Column("environment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("connectTimeoutMillis", TableInfo.Column("connectTimeoutMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("keepAliveIntervalSeconds", TableInfo.Column("keepAliveIntervalSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("preferredShell", TableInfo.Column("preferredShell", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("defaultDirectory", TableInfo.Column("defaultDirectory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("gitLocation", TableInfo.Column("gitLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("llmModel", TableInfo.Column("llmModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("colorHex", TableInfo.Column("colorHex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServer.put("lastConnectedAtMillis", TableInfo.Column("lastConnectedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected foreign keys for server. An empty set, as on several tables below, means
        // the live table must also have none.
        val foreignKeysServer: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns. The strings must match the CREATE
        // statement's actions, so changing SET NULL to CASCADE in only one place fails the check.
        foreignKeysServer.add(TableInfo.ForeignKey("server_group", "SET NULL", "NO ACTION", listOf("groupId"), listOf("id")))
        val indicesServer: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are the index name, the unique flag, the columns in order and one sort
        // order per column. Three ASC entries are needed for a three-column index such as the next
        // one.
        indicesServer.add(TableInfo.Index("index_server_groupId", false, listOf("groupId"), listOf("ASC")))
        indicesServer.add(TableInfo.Index("index_server_host_port_username", false, listOf("host", "port", "username"), listOf("ASC", "ASC", "ASC")))
        indicesServer.add(TableInfo.Index("index_server_name", true, listOf("name"), listOf("ASC")))
        // Combines the expected columns, foreign keys and indexes into one description for
        // comparison.
        val infoServer: TableInfo = TableInfo("server", columnsServer, foreignKeysServer, indicesServer)
        // Reads the live table's columns, foreign keys and indexes from the open file, so the
        // check reflects what is actually on disk rather than what createAllTables meant to
        // create.
        val existingServer: TableInfo = read(connection, "server")
        // A mismatch in any part of the table ends validation at once, returning a failed result
        // for this table.
        if (!infoServer.equals(existingServer)) {
          // The message names the table and its entity class, then prints the expected and found
          // descriptions one after the other, so the difference can be read off by comparing the
          // two dumps.
          return ValidationResult(false, """
              |server(digital.vmstudio.code.core.database.entity.ServerEntity).
              | Expected:
              |""".trimMargin() + infoServer + """
              |
              | Found:
              |""".trimMargin() + existingServer)
        }
        // Same pattern for server_group. It has no foreign keys of its own; the reference runs
        // from server to it and is checked in the server block above.
        val columnsServerGroup: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsServerGroup.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServerGroup.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsServerGroup.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysServerGroup: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesServerGroup: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesServerGroup.add(TableInfo.Index("index_server_group_name", true, listOf("name"), listOf("ASC")))
        val infoServerGroup: TableInfo = TableInfo("server_group", columnsServerGroup, foreignKeysServerGroup, indicesServerGroup)
        val existingServerGroup: TableInfo = read(connection, "server_group")
        if (!infoServerGroup.equals(existingServerGroup)) {
          return ValidationResult(false, """
              |server_group(digital.vmstudio.code.core.database.entity.ServerGroupEntity).
              | Expected:
              |""".trimMargin() + infoServerGroup + """
              |
              | Found:
              |""".trimMargin() + existingServerGroup)
        }
        // known_host_key: its only index is the unique triple, so the unique flag true and all
        // three column names in order must match the CREATE INDEX statement.
        val columnsKnownHostKey: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsKnownHostKey.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsKnownHostKey.put("host", TableInfo.Column("host", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsKnownHostKey.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsKnownHostKey.put("keyType", TableInfo.Column("keyType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsKnownHostKey.put("fingerprintSha256", TableInfo.Column("fingerprintSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsKnownHostKey.put("publicKeyBase64", TableInfo.Column("publicKeyBase64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsKnownHostKey.put("firstTrustedAtMillis", TableInfo.Column("firstTrustedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsKnownHostKey.put("lastSeenAtMillis", TableInfo.Column("lastSeenAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysKnownHostKey: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesKnownHostKey: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesKnownHostKey.add(TableInfo.Index("index_known_host_key_host_port_keyType", true, listOf("host", "port", "keyType"), listOf("ASC", "ASC", "ASC")))
        val infoKnownHostKey: TableInfo = TableInfo("known_host_key", columnsKnownHostKey, foreignKeysKnownHostKey, indicesKnownHostKey)
        val existingKnownHostKey: TableInfo = read(connection, "known_host_key")
        if (!infoKnownHostKey.equals(existingKnownHostKey)) {
          return ValidationResult(false, """
              |known_host_key(digital.vmstudio.code.core.database.entity.KnownHostKeyEntity).
              | Expected:
              |""".trimMargin() + infoKnownHostKey + """
              |
              | Found:
              |""".trimMargin() + existingKnownHostKey)
        }
        // project: the expected layout has one foreign key, to server, and three non-unique
        // indexes.
        val columnsProject: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsProject.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("location", TableInfo.Column("location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("remotePath", TableInfo.Column("remotePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("localTreeUri", TableInfo.Column("localTreeUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("projectTypeId", TableInfo.Column("projectTypeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("branch", TableInfo.Column("branch", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("environment", TableInfo.Column("environment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("techStackJson", TableInfo.Column("techStackJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("excludedPathsJson", TableInfo.Column("excludedPathsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("sensitivePathsJson", TableInfo.Column("sensitivePathsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("packageManager", TableInfo.Column("packageManager", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("runtime", TableInfo.Column("runtime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("framework", TableInfo.Column("framework", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("colorHex", TableInfo.Column("colorHex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProject.put("lastOpenedAtMillis", TableInfo.Column("lastOpenedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysProject: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // SET NULL here mirrors the CREATE statement, so deleting a server detaches its projects
        // instead of deleting them.
        foreignKeysProject.add(TableInfo.ForeignKey("server", "SET NULL", "NO ACTION", listOf("serverId"), listOf("id")))
        val indicesProject: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesProject.add(TableInfo.Index("index_project_serverId", false, listOf("serverId"), listOf("ASC")))
        indicesProject.add(TableInfo.Index("index_project_name", false, listOf("name"), listOf("ASC")))
        indicesProject.add(TableInfo.Index("index_project_lastOpenedAtMillis", false, listOf("lastOpenedAtMillis"), listOf("ASC")))
        val infoProject: TableInfo = TableInfo("project", columnsProject, foreignKeysProject, indicesProject)
        val existingProject: TableInfo = read(connection, "project")
        if (!infoProject.equals(existingProject)) {
          return ValidationResult(false, """
              |project(digital.vmstudio.code.core.database.entity.ProjectEntity).
              | Expected:
              |""".trimMargin() + infoProject + """
              |
              | Found:
              |""".trimMargin() + existingProject)
        }
        // project_command: projectId is NOT NULL and CASCADE; both facts are checked, the first in
        // the column flag and the second in the foreign key entry.
        val columnsProjectCommand: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsProjectCommand.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectCommand.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectCommand.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectCommand.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectCommand.put("command", TableInfo.Column("command", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectCommand.put("workingDirectory", TableInfo.Column("workingDirectory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectCommand.put("requiresConfirmation", TableInfo.Column("requiresConfirmation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectCommand.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysProjectCommand: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // CASCADE is listed as the delete action and NO ACTION as the update action, the same pair
        // used by every project child table below.
        foreignKeysProjectCommand.add(TableInfo.ForeignKey("project", "CASCADE", "NO ACTION", listOf("projectId"), listOf("id")))
        val indicesProjectCommand: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesProjectCommand.add(TableInfo.Index("index_project_command_projectId", false, listOf("projectId"), listOf("ASC")))
        val infoProjectCommand: TableInfo = TableInfo("project_command", columnsProjectCommand, foreignKeysProjectCommand, indicesProjectCommand)
        val existingProjectCommand: TableInfo = read(connection, "project_command")
        if (!infoProjectCommand.equals(existingProjectCommand)) {
          return ValidationResult(false, """
              |project_command(digital.vmstudio.code.core.database.entity.ProjectCommandEntity).
              | Expected:
              |""".trimMargin() + infoProjectCommand + """
              |
              | Found:
              |""".trimMargin() + existingProjectCommand)
        }
        // project_instruction differs from the other child tables: its projectId column is
        // expected to be nullable.
        val columnsProjectInstruction: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsProjectInstruction.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // The false flag is what permits instructions without a project. Making the column NOT
        // NULL in the entity would break this check until the table is migrated.
        columnsProjectInstruction.put("projectId", TableInfo.Column("projectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectInstruction.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectInstruction.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectInstruction.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectInstruction.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectInstruction.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysProjectInstruction: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        foreignKeysProjectInstruction.add(TableInfo.ForeignKey("project", "CASCADE", "NO ACTION", listOf("projectId"), listOf("id")))
        val indicesProjectInstruction: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique flag is true and the columns are projectId, scope, path in that order.
        // Reordering them changes the index and fails the check.
        indicesProjectInstruction.add(TableInfo.Index("index_project_instruction_projectId_scope_path", true, listOf("projectId", "scope", "path"), listOf("ASC", "ASC", "ASC")))
        val infoProjectInstruction: TableInfo = TableInfo("project_instruction", columnsProjectInstruction, foreignKeysProjectInstruction, indicesProjectInstruction)
        val existingProjectInstruction: TableInfo = read(connection, "project_instruction")
        if (!infoProjectInstruction.equals(existingProjectInstruction)) {
          return ValidationResult(false, """
              |project_instruction(digital.vmstudio.code.core.database.entity.ProjectInstructionEntity).
              | Expected:
              |""".trimMargin() + infoProjectInstruction + """
              |
              | Found:
              |""".trimMargin() + existingProjectInstruction)
        }
        // project_env_var: a unique index on projectId and name is the only index; the CASCADE
        // foreign key matches the CREATE statement.
        val columnsProjectEnvVar: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsProjectEnvVar.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectEnvVar.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectEnvVar.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectEnvVar.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectEnvVar.put("isSensitive", TableInfo.Column("isSensitive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsProjectEnvVar.put("sourceFile", TableInfo.Column("sourceFile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysProjectEnvVar: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        foreignKeysProjectEnvVar.add(TableInfo.ForeignKey("project", "CASCADE", "NO ACTION", listOf("projectId"), listOf("id")))
        val indicesProjectEnvVar: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesProjectEnvVar.add(TableInfo.Index("index_project_env_var_projectId_name", true, listOf("projectId", "name"), listOf("ASC", "ASC")))
        val infoProjectEnvVar: TableInfo = TableInfo("project_env_var", columnsProjectEnvVar, foreignKeysProjectEnvVar, indicesProjectEnvVar)
        val existingProjectEnvVar: TableInfo = read(connection, "project_env_var")
        if (!infoProjectEnvVar.equals(existingProjectEnvVar)) {
          return ValidationResult(false, """
              |project_env_var(digital.vmstudio.code.core.database.entity.ProjectEnvVarEntity).
              | Expected:
              |""".trimMargin() + infoProjectEnvVar + """
              |
              | Found:
              |""".trimMargin() + existingProjectEnvVar)
        }
        // recent_file: two indexes are expected, one unique and one not. Both must exist with
        // these exact names.
        val columnsRecentFile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsRecentFile.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsRecentFile.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsRecentFile.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsRecentFile.put("lastOpenedAtMillis", TableInfo.Column("lastOpenedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsRecentFile.put("cursorLine", TableInfo.Column("cursorLine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsRecentFile.put("cursorColumn", TableInfo.Column("cursorColumn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsRecentFile.put("scrollOffset", TableInfo.Column("scrollOffset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsRecentFile.put("isPinned", TableInfo.Column("isPinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysRecentFile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        foreignKeysRecentFile.add(TableInfo.ForeignKey("project", "CASCADE", "NO ACTION", listOf("projectId"), listOf("id")))
        val indicesRecentFile: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesRecentFile.add(TableInfo.Index("index_recent_file_projectId_path", true, listOf("projectId", "path"), listOf("ASC", "ASC")))
        indicesRecentFile.add(TableInfo.Index("index_recent_file_lastOpenedAtMillis", false, listOf("lastOpenedAtMillis"), listOf("ASC")))
        val infoRecentFile: TableInfo = TableInfo("recent_file", columnsRecentFile, foreignKeysRecentFile, indicesRecentFile)
        val existingRecentFile: TableInfo = read(connection, "recent_file")
        if (!infoRecentFile.equals(existingRecentFile)) {
          return ValidationResult(false, """
              |recent_file(digital.vmstudio.code.core.database.entity.RecentFileEntity).
              | Expected:
              |""".trimMargin() + infoRecentFile + """
              |
              | Found:
              |""".trimMargin() + existingRecentFile)
        }
        // file_cache: same shape as recent_file, with a unique projectId and remotePath pair and a
        // separate access-time index.
        val columnsFileCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsFileCache.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsFileCache.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsFileCache.put("remotePath", TableInfo.Column("remotePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsFileCache.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsFileCache.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsFileCache.put("contentHash", TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsFileCache.put("remoteModifiedAtMillis", TableInfo.Column("remoteModifiedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsFileCache.put("cachedAtMillis", TableInfo.Column("cachedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsFileCache.put("lastAccessedAtMillis", TableInfo.Column("lastAccessedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsFileCache.put("hasLocalEdits", TableInfo.Column("hasLocalEdits", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysFileCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        foreignKeysFileCache.add(TableInfo.ForeignKey("project", "CASCADE", "NO ACTION", listOf("projectId"), listOf("id")))
        val indicesFileCache: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesFileCache.add(TableInfo.Index("index_file_cache_projectId_remotePath", true, listOf("projectId", "remotePath"), listOf("ASC", "ASC")))
        indicesFileCache.add(TableInfo.Index("index_file_cache_lastAccessedAtMillis", false, listOf("lastAccessedAtMillis"), listOf("ASC")))
        val infoFileCache: TableInfo = TableInfo("file_cache", columnsFileCache, foreignKeysFileCache, indicesFileCache)
        val existingFileCache: TableInfo = read(connection, "file_cache")
        if (!infoFileCache.equals(existingFileCache)) {
          return ValidationResult(false, """
              |file_cache(digital.vmstudio.code.core.database.entity.FileCacheEntity).
              | Expected:
              |""".trimMargin() + infoFileCache + """
              |
              | Found:
              |""".trimMargin() + existingFileCache)
        }
        // conversation: projectId is nullable yet carries a CASCADE foreign key, and no foreign
        // key is expected on serverId.
        val columnsConversation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsConversation.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("projectId", TableInfo.Column("projectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("providerId", TableInfo.Column("providerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("providerSessionId", TableInfo.Column("providerSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("workingDirectory", TableInfo.Column("workingDirectory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("modelId", TableInfo.Column("modelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("promptTokens", TableInfo.Column("promptTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("completionTokens", TableInfo.Column("completionTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConversation.put("isArchived", TableInfo.Column("isArchived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysConversation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        foreignKeysConversation.add(TableInfo.ForeignKey("project", "CASCADE", "NO ACTION", listOf("projectId"), listOf("id")))
        val indicesConversation: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesConversation.add(TableInfo.Index("index_conversation_projectId", false, listOf("projectId"), listOf("ASC")))
        indicesConversation.add(TableInfo.Index("index_conversation_updatedAtMillis", false, listOf("updatedAtMillis"), listOf("ASC")))
        val infoConversation: TableInfo = TableInfo("conversation", columnsConversation, foreignKeysConversation, indicesConversation)
        val existingConversation: TableInfo = read(connection, "conversation")
        if (!infoConversation.equals(existingConversation)) {
          return ValidationResult(false, """
              |conversation(digital.vmstudio.code.core.database.entity.ConversationEntity).
              | Expected:
              |""".trimMargin() + infoConversation + """
              |
              | Found:
              |""".trimMargin() + existingConversation)
        }
        // message: one foreign key to conversation and one composite index. sequence is checked
        // only as a NOT NULL integer.
        val columnsMessage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsMessage.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsMessage.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsMessage.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsMessage.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsMessage.put("reasoning", TableInfo.Column("reasoning", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsMessage.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsMessage.put("errorText", TableInfo.Column("errorText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsMessage.put("tokenCount", TableInfo.Column("tokenCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsMessage.put("modelId", TableInfo.Column("modelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsMessage.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsMessage.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysMessage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        foreignKeysMessage.add(TableInfo.ForeignKey("conversation", "CASCADE", "NO ACTION", listOf("conversationId"), listOf("id")))
        val indicesMessage: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesMessage.add(TableInfo.Index("index_message_conversationId_createdAtMillis", false, listOf("conversationId", "createdAtMillis"), listOf("ASC", "ASC")))
        val infoMessage: TableInfo = TableInfo("message", columnsMessage, foreignKeysMessage, indicesMessage)
        val existingMessage: TableInfo = read(connection, "message")
        if (!infoMessage.equals(existingMessage)) {
          return ValidationResult(false, """
              |message(digital.vmstudio.code.core.database.entity.MessageEntity).
              | Expected:
              |""".trimMargin() + infoMessage + """
              |
              | Found:
              |""".trimMargin() + existingMessage)
        }
        // tool_execution: only conversationId has a foreign key. messageId and taskId appear in
        // indexes but not in the foreign key set.
        val columnsToolExecution: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsToolExecution.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("messageId", TableInfo.Column("messageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("taskId", TableInfo.Column("taskId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("toolName", TableInfo.Column("toolName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("providerCallId", TableInfo.Column("providerCallId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("argumentsJson", TableInfo.Column("argumentsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("resultText", TableInfo.Column("resultText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("errorText", TableInfo.Column("errorText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("requiresApproval", TableInfo.Column("requiresApproval", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("riskLevel", TableInfo.Column("riskLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("startedAtMillis", TableInfo.Column("startedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsToolExecution.put("finishedAtMillis", TableInfo.Column("finishedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysToolExecution: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        foreignKeysToolExecution.add(TableInfo.ForeignKey("conversation", "CASCADE", "NO ACTION", listOf("conversationId"), listOf("id")))
        val indicesToolExecution: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesToolExecution.add(TableInfo.Index("index_tool_execution_conversationId_startedAtMillis", false, listOf("conversationId", "startedAtMillis"), listOf("ASC", "ASC")))
        indicesToolExecution.add(TableInfo.Index("index_tool_execution_messageId", false, listOf("messageId"), listOf("ASC")))
        indicesToolExecution.add(TableInfo.Index("index_tool_execution_taskId", false, listOf("taskId"), listOf("ASC")))
        val infoToolExecution: TableInfo = TableInfo("tool_execution", columnsToolExecution, foreignKeysToolExecution, indicesToolExecution)
        val existingToolExecution: TableInfo = read(connection, "tool_execution")
        if (!infoToolExecution.equals(existingToolExecution)) {
          return ValidationResult(false, """
              |tool_execution(digital.vmstudio.code.core.database.entity.ToolExecutionEntity).
              | Expected:
              |""".trimMargin() + infoToolExecution + """
              |
              | Found:
              |""".trimMargin() + existingToolExecution)
        }
        // agent_task: the composite projectId and status index and the updatedAtMillis index are
        // both non-unique.
        val columnsAgentTask: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsAgentTask.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("conversationId", TableInfo.Column("conversationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("priority", TableInfo.Column("priority", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("changedFilesJson", TableInfo.Column("changedFilesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("iterationCount", TableInfo.Column("iterationCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("commandCount", TableInfo.Column("commandCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("promptTokens", TableInfo.Column("promptTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("completionTokens", TableInfo.Column("completionTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("errorText", TableInfo.Column("errorText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsAgentTask.put("completedAtMillis", TableInfo.Column("completedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysAgentTask: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        foreignKeysAgentTask.add(TableInfo.ForeignKey("project", "CASCADE", "NO ACTION", listOf("projectId"), listOf("id")))
        val indicesAgentTask: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesAgentTask.add(TableInfo.Index("index_agent_task_projectId_status", false, listOf("projectId", "status"), listOf("ASC", "ASC")))
        indicesAgentTask.add(TableInfo.Index("index_agent_task_updatedAtMillis", false, listOf("updatedAtMillis"), listOf("ASC")))
        val infoAgentTask: TableInfo = TableInfo("agent_task", columnsAgentTask, foreignKeysAgentTask, indicesAgentTask)
        val existingAgentTask: TableInfo = read(connection, "agent_task")
        if (!infoAgentTask.equals(existingAgentTask)) {
          return ValidationResult(false, """
              |agent_task(digital.vmstudio.code.core.database.entity.AgentTaskEntity).
              | Expected:
              |""".trimMargin() + infoAgentTask + """
              |
              | Found:
              |""".trimMargin() + existingAgentTask)
        }
        // git_repository: the unique flag on the single-column projectId index is what enforces
        // one repository per project.
        val columnsGitRepository: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsGitRepository.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("workingTreePath", TableInfo.Column("workingTreePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("remoteName", TableInfo.Column("remoteName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("remoteUrl", TableInfo.Column("remoteUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("defaultBranch", TableInfo.Column("defaultBranch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("currentBranch", TableInfo.Column("currentBranch", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("credentialId", TableInfo.Column("credentialId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("userName", TableInfo.Column("userName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("userEmail", TableInfo.Column("userEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("lastFetchedAtMillis", TableInfo.Column("lastFetchedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("aheadCount", TableInfo.Column("aheadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGitRepository.put("behindCount", TableInfo.Column("behindCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysGitRepository: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        foreignKeysGitRepository.add(TableInfo.ForeignKey("project", "CASCADE", "NO ACTION", listOf("projectId"), listOf("id")))
        val indicesGitRepository: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesGitRepository.add(TableInfo.Index("index_git_repository_projectId", true, listOf("projectId"), listOf("ASC")))
        val infoGitRepository: TableInfo = TableInfo("git_repository", columnsGitRepository, foreignKeysGitRepository, indicesGitRepository)
        val existingGitRepository: TableInfo = read(connection, "git_repository")
        if (!infoGitRepository.equals(existingGitRepository)) {
          return ValidationResult(false, """
              |git_repository(digital.vmstudio.code.core.database.entity.GitRepositoryEntity).
              | Expected:
              |""".trimMargin() + infoGitRepository + """
              |
              | Found:
              |""".trimMargin() + existingGitRepository)
        }
        // connector: no foreign keys are expected, and the single unique index covers type and
        // accountLabel.
        val columnsConnector: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsConnector.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConnector.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConnector.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConnector.put("accountLabel", TableInfo.Column("accountLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConnector.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConnector.put("accessTokenCredentialId", TableInfo.Column("accessTokenCredentialId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConnector.put("refreshTokenCredentialId", TableInfo.Column("refreshTokenCredentialId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConnector.put("grantedScopesJson", TableInfo.Column("grantedScopesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConnector.put("lastErrorText", TableInfo.Column("lastErrorText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConnector.put("connectedAtMillis", TableInfo.Column("connectedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsConnector.put("tokenExpiresAtMillis", TableInfo.Column("tokenExpiresAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysConnector: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesConnector: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesConnector.add(TableInfo.Index("index_connector_type_accountLabel", true, listOf("type", "accountLabel"), listOf("ASC", "ASC")))
        val infoConnector: TableInfo = TableInfo("connector", columnsConnector, foreignKeysConnector, indicesConnector)
        val existingConnector: TableInfo = read(connection, "connector")
        if (!infoConnector.equals(existingConnector)) {
          return ValidationResult(false, """
              |connector(digital.vmstudio.code.core.database.entity.ConnectorEntity).
              | Expected:
              |""".trimMargin() + infoConnector + """
              |
              | Found:
              |""".trimMargin() + existingConnector)
        }
        // transfer: all three indexes are non-unique, and the foreign key set stays empty.
        val columnsTransfer: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsTransfer.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("projectId", TableInfo.Column("projectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("connectorId", TableInfo.Column("connectorId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("remotePath", TableInfo.Column("remotePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("transferredBytes", TableInfo.Column("transferredBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("resumeOffsetBytes", TableInfo.Column("resumeOffsetBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("bytesPerSecond", TableInfo.Column("bytesPerSecond", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("errorSummary", TableInfo.Column("errorSummary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsTransfer.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty expected set means a foreign key added to the transfer table without also
        // adding it here would fail validation.
        val foreignKeysTransfer: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesTransfer: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesTransfer.add(TableInfo.Index("index_transfer_status_createdAtMillis", false, listOf("status", "createdAtMillis"), listOf("ASC", "ASC")))
        indicesTransfer.add(TableInfo.Index("index_transfer_projectId", false, listOf("projectId"), listOf("ASC")))
        indicesTransfer.add(TableInfo.Index("index_transfer_serverId", false, listOf("serverId"), listOf("ASC")))
        val infoTransfer: TableInfo = TableInfo("transfer", columnsTransfer, foreignKeysTransfer, indicesTransfer)
        val existingTransfer: TableInfo = read(connection, "transfer")
        if (!infoTransfer.equals(existingTransfer)) {
          return ValidationResult(false, """
              |transfer(digital.vmstudio.code.core.database.entity.TransferEntity).
              | Expected:
              |""".trimMargin() + infoTransfer + """
              |
              | Found:
              |""".trimMargin() + existingTransfer)
        }
        // activity: four single-column non-unique indexes and no foreign keys are expected.
        val columnsActivity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsActivity.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsActivity.put("timestampMillis", TableInfo.Column("timestampMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsActivity.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsActivity.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsActivity.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsActivity.put("detail", TableInfo.Column("detail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsActivity.put("projectId", TableInfo.Column("projectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsActivity.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsActivity.put("taskId", TableInfo.Column("taskId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysActivity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesActivity: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesActivity.add(TableInfo.Index("index_activity_timestampMillis", false, listOf("timestampMillis"), listOf("ASC")))
        indicesActivity.add(TableInfo.Index("index_activity_category", false, listOf("category"), listOf("ASC")))
        indicesActivity.add(TableInfo.Index("index_activity_projectId", false, listOf("projectId"), listOf("ASC")))
        indicesActivity.add(TableInfo.Index("index_activity_serverId", false, listOf("serverId"), listOf("ASC")))
        val infoActivity: TableInfo = TableInfo("activity", columnsActivity, foreignKeysActivity, indicesActivity)
        val existingActivity: TableInfo = read(connection, "activity")
        if (!infoActivity.equals(existingActivity)) {
          return ValidationResult(false, """
              |activity(digital.vmstudio.code.core.database.entity.ActivityEntity).
              | Expected:
              |""".trimMargin() + infoActivity + """
              |
              | Found:
              |""".trimMargin() + existingActivity)
        }
        // credential_reference is the only table with neither an index nor a foreign key, so both
        // expected sets are empty.
        val columnsCredentialReference: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsCredentialReference.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsCredentialReference.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsCredentialReference.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsCredentialReference.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsCredentialReference.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsCredentialReference.put("expiresAtMillis", TableInfo.Column("expiresAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysCredentialReference: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesCredentialReference: MutableSet<TableInfo.Index> = mutableSetOf()
        val infoCredentialReference: TableInfo = TableInfo("credential_reference", columnsCredentialReference, foreignKeysCredentialReference, indicesCredentialReference)
        val existingCredentialReference: TableInfo = read(connection, "credential_reference")
        if (!infoCredentialReference.equals(existingCredentialReference)) {
          return ValidationResult(false, """
              |credential_reference(digital.vmstudio.code.core.database.entity.CredentialReferenceEntity).
              | Expected:
              |""".trimMargin() + infoCredentialReference + """
              |
              | Found:
              |""".trimMargin() + existingCredentialReference)
        }
        // workspace: the last table checked. Its unique projectId index and CASCADE foreign key
        // mirror git_repository.
        val columnsWorkspace: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsWorkspace.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsWorkspace.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsWorkspace.put("openTabsJson", TableInfo.Column("openTabsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsWorkspace.put("activeTabPath", TableInfo.Column("activeTabPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsWorkspace.put("terminalSessionsJson", TableInfo.Column("terminalSessionsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsWorkspace.put("expandedNodesJson", TableInfo.Column("expandedNodesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsWorkspace.put("lastOpenedAtMillis", TableInfo.Column("lastOpenedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysWorkspace: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        foreignKeysWorkspace.add(TableInfo.ForeignKey("project", "CASCADE", "NO ACTION", listOf("projectId"), listOf("id")))
        val indicesWorkspace: MutableSet<TableInfo.Index> = mutableSetOf()
        indicesWorkspace.add(TableInfo.Index("index_workspace_projectId", true, listOf("projectId"), listOf("ASC")))
        val infoWorkspace: TableInfo = TableInfo("workspace", columnsWorkspace, foreignKeysWorkspace, indicesWorkspace)
        val existingWorkspace: TableInfo = read(connection, "workspace")
        if (!infoWorkspace.equals(existingWorkspace)) {
          return ValidationResult(false, """
              |workspace(digital.vmstudio.code.core.database.entity.WorkspaceEntity).
              | Expected:
              |""".trimMargin() + infoWorkspace + """
              |
              | Found:
              |""".trimMargin() + existingWorkspace)
        }
        // Reached only when all nineteen tables matched. A null message signals success.
        return ValidationResult(true, null)
      }
    }
    // The delegate object is created once and handed to the base class, which keeps it.
    return _openDelegate
  }

  /**
   * Builds the tracker that tells observers which tables changed after a write. Changes are
   * tracked only for the tables named in this call; a table added to the schema but left out of
   * this list would not notify anyone.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because the schema has no FTS tables whose shadow tables would need mapping back to a
    // parent table.
    val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty because the schema declares no views; with a view, its name would map here to the
    // tables it reads.
    val viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The same nineteen names as in dropAllTables and clearAllTables. This list defines what can
    // be observed.
    return InvalidationTracker(this, shadowTablesMap, viewTables, "server", "server_group",
        "known_host_key", "project", "project_command", "project_instruction", "project_env_var",
        "recent_file", "file_cache", "conversation", "message", "tool_execution", "agent_task",
        "git_repository", "connector", "transfer", "activity", "credential_reference",
        "workspace")
  }

  /**
   * Deletes every row from the nineteen tables but keeps the tables, their indexes and
   * room_master_table, so the schema stays valid for the next open.
   */
  public override fun clearAllTables() {
    // The true argument marks that these tables have foreign keys between them. Every foreign key
    // here is CASCADE or SET NULL, so deleting a parent such as project early in the list also
    // removes or detaches child rows before their own tables are reached.
    super.performClear(true, "server", "server_group", "known_host_key", "project",
        "project_command", "project_instruction", "project_env_var", "recent_file", "file_cache",
        "conversation", "message", "tool_execution", "agent_task", "git_repository", "connector",
        "transfer", "activity", "credential_reference", "workspace")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares it needs. The
   * base class uses this map to check that every required converter is available before handing
   * out a DAO.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each entry calls a static list on the implementation class, so a DAO that needs a new
    // converter reports it without any change to this method.
    typeConvertersMap.put(ServerDao::class, ServerDao_Impl.getRequiredConverters())
    typeConvertersMap.put(KnownHostKeyDao::class, KnownHostKeyDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ProjectDao::class, ProjectDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ProjectCommandDao::class,
        ProjectCommandDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ProjectInstructionDao::class,
        ProjectInstructionDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ProjectEnvVarDao::class, ProjectEnvVarDao_Impl.getRequiredConverters())
    typeConvertersMap.put(RecentFileDao::class, RecentFileDao_Impl.getRequiredConverters())
    typeConvertersMap.put(FileCacheDao::class, FileCacheDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ToolExecutionDao::class, ToolExecutionDao_Impl.getRequiredConverters())
    typeConvertersMap.put(AgentTaskDao::class, AgentTaskDao_Impl.getRequiredConverters())
    typeConvertersMap.put(GitRepositoryDao::class, GitRepositoryDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ConnectorDao::class, ConnectorDao_Impl.getRequiredConverters())
    typeConvertersMap.put(TransferDao::class, TransferDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ActivityDao::class, ActivityDao_Impl.getRequiredConverters())
    typeConvertersMap.put(CredentialReferenceDao::class,
        CredentialReferenceDao_Impl.getRequiredConverters())
    typeConvertersMap.put(WorkspaceDao::class, WorkspaceDao_Impl.getRequiredConverters())
    return typeConvertersMap
  }

  /**
   * Returns an empty set because no auto migration in this database needs a spec class.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return autoMigrationSpecsSet
  }

  /**
   * Produces no auto migrations, so no version step, including the move to version 2, is handled
   * by an auto migration from this class.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // A new mutable list on each call, returned empty.
    val autoMigrations: MutableList<Migration> = mutableListOf()
    return autoMigrations
  }

  /**
   * Each accessor returns the single lazily built instance, so repeated calls share the same DAO
   * object and the same database connections.
   */
  public override fun serverDao(): ServerDao = serverDaoLazy.value

  public override fun knownHostKeyDao(): KnownHostKeyDao = knownHostKeyDaoLazy.value

  public override fun projectDao(): ProjectDao = projectDaoLazy.value

  public override fun projectCommandDao(): ProjectCommandDao = projectCommandDaoLazy.value

  public override fun projectInstructionDao(): ProjectInstructionDao =
      projectInstructionDaoLazy.value

  public override fun projectEnvVarDao(): ProjectEnvVarDao = projectEnvVarDaoLazy.value

  public override fun recentFileDao(): RecentFileDao = recentFileDaoLazy.value

  public override fun fileCacheDao(): FileCacheDao = fileCacheDaoLazy.value

  public override fun conversationDao(): ConversationDao = conversationDaoLazy.value

  public override fun messageDao(): MessageDao = messageDaoLazy.value

  public override fun toolExecutionDao(): ToolExecutionDao = toolExecutionDaoLazy.value

  public override fun agentTaskDao(): AgentTaskDao = agentTaskDaoLazy.value

  public override fun gitRepositoryDao(): GitRepositoryDao = gitRepositoryDaoLazy.value

  public override fun connectorDao(): ConnectorDao = connectorDaoLazy.value

  public override fun transferDao(): TransferDao = transferDaoLazy.value

  public override fun activityDao(): ActivityDao = activityDaoLazy.value

  public override fun credentialReferenceDao(): CredentialReferenceDao = credentialReferenceDaoLazy.value

  /**
   * Last accessor, following the same rule: the first call builds WorkspaceDao_Impl and later
   * calls reuse it.
   */
  public override fun workspaceDao(): WorkspaceDao = workspaceDaoLazy.value
}
