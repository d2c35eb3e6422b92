/*
 * The app's Room database, schema version 2: the nineteen tables and one DAO accessor per table
 * group. VmDatabase_Impl holds the schema and builds the DAOs.
 */
package digital.vmstudio.code.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import digital.vmstudio.code.core.database.dao.ActivityDao
import digital.vmstudio.code.core.database.dao.AgentTaskDao
import digital.vmstudio.code.core.database.dao.ConnectorDao
import digital.vmstudio.code.core.database.dao.ConversationDao
import digital.vmstudio.code.core.database.dao.CredentialReferenceDao
import digital.vmstudio.code.core.database.dao.FileCacheDao
import digital.vmstudio.code.core.database.dao.GitRepositoryDao
import digital.vmstudio.code.core.database.dao.KnownHostKeyDao
import digital.vmstudio.code.core.database.dao.MessageDao
import digital.vmstudio.code.core.database.dao.ProjectCommandDao
import digital.vmstudio.code.core.database.dao.ProjectDao
import digital.vmstudio.code.core.database.dao.ProjectEnvVarDao
import digital.vmstudio.code.core.database.dao.ProjectInstructionDao
import digital.vmstudio.code.core.database.dao.RecentFileDao
import digital.vmstudio.code.core.database.dao.ServerDao
import digital.vmstudio.code.core.database.dao.ToolExecutionDao
import digital.vmstudio.code.core.database.dao.TransferDao
import digital.vmstudio.code.core.database.dao.WorkspaceDao
import digital.vmstudio.code.core.database.entity.ActivityEntity
import digital.vmstudio.code.core.database.entity.AgentTaskEntity
import digital.vmstudio.code.core.database.entity.ConnectorEntity
import digital.vmstudio.code.core.database.entity.ConversationEntity
import digital.vmstudio.code.core.database.entity.CredentialReferenceEntity
import digital.vmstudio.code.core.database.entity.FileCacheEntity
import digital.vmstudio.code.core.database.entity.GitRepositoryEntity
import digital.vmstudio.code.core.database.entity.KnownHostKeyEntity
import digital.vmstudio.code.core.database.entity.MessageEntity
import digital.vmstudio.code.core.database.entity.ProjectCommandEntity
import digital.vmstudio.code.core.database.entity.ProjectEntity
import digital.vmstudio.code.core.database.entity.ProjectEnvVarEntity
import digital.vmstudio.code.core.database.entity.ProjectInstructionEntity
import digital.vmstudio.code.core.database.entity.RecentFileEntity
import digital.vmstudio.code.core.database.entity.ServerEntity
import digital.vmstudio.code.core.database.entity.ServerGroupEntity
import digital.vmstudio.code.core.database.entity.ToolExecutionEntity
import digital.vmstudio.code.core.database.entity.TransferEntity
import digital.vmstudio.code.core.database.entity.WorkspaceEntity

/**
 * Every class in entities becomes a table that Room creates and checks, and an entity missing from
 * this list cannot be used in this database's DAO queries. Changing this list or any entity's
 * columns changes the schema. An existing install whose stored schema differs under the same
 * version number fails Room's integrity check when opened, so version must rise with such a
 * change.
 */
@Database(
    entities = [
        ServerEntity::class,
        ServerGroupEntity::class,
        KnownHostKeyEntity::class,
        ProjectEntity::class,
        ProjectCommandEntity::class,
        ProjectInstructionEntity::class,
        ProjectEnvVarEntity::class,
        RecentFileEntity::class,
        FileCacheEntity::class,
        ConversationEntity::class,
        MessageEntity::class,
        ToolExecutionEntity::class,
        AgentTaskEntity::class,
        GitRepositoryEntity::class,
        ConnectorEntity::class,
        TransferEntity::class,
        ActivityEntity::class,
        CredentialReferenceEntity::class,
        WorkspaceEntity::class,
    ],
    version = 2,
)
/**
 * Abstract because Room generates the concrete subclass. As a RoomDatabase it also supplies the
 * transaction that StartupReconciler wraps around its four status rewrites.
 */
abstract class VmDatabase : RoomDatabase() {
    /**
     * There is one accessor per DAO: eighteen accessors against nineteen entities, so
     * ServerGroupEntity has no accessor named after it.
     */
    abstract fun serverDao(): ServerDao
    abstract fun knownHostKeyDao(): KnownHostKeyDao
    abstract fun projectDao(): ProjectDao
    abstract fun projectCommandDao(): ProjectCommandDao
    abstract fun projectInstructionDao(): ProjectInstructionDao
    abstract fun projectEnvVarDao(): ProjectEnvVarDao
    abstract fun recentFileDao(): RecentFileDao
    abstract fun fileCacheDao(): FileCacheDao
    /**
     * Returns the ConversationDao whose generated form, ConversationDao_Impl, takes this database
     * in its constructor and runs every query through it.
     */
    abstract fun conversationDao(): ConversationDao
    /**
     * messageDao, toolExecutionDao, agentTaskDao and transferDao each provide the replaceStatus
     * that StartupReconciler calls at start-up.
     */
    abstract fun messageDao(): MessageDao
    abstract fun toolExecutionDao(): ToolExecutionDao
    /**
     * Its generated form, AgentTaskDao_Impl, stores task status and priority as their constant
     * names, so rows written through it carry that text.
     */
    abstract fun agentTaskDao(): AgentTaskDao
    abstract fun gitRepositoryDao(): GitRepositoryDao
    abstract fun connectorDao(): ConnectorDao
    abstract fun transferDao(): TransferDao
    abstract fun activityDao(): ActivityDao
    abstract fun credentialReferenceDao(): CredentialReferenceDao
    abstract fun workspaceDao(): WorkspaceDao
}
