/*
 * Provides the single app database, a file named vmstudio.db, and the DAOs that the object graph
 * injects. There are no migrations, so a file from an older schema version is recreated empty.
 */
package digital.vmstudio.code.core.database.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import digital.vmstudio.code.core.database.VmDatabase
import digital.vmstudio.code.core.database.dao.ActivityDao
import digital.vmstudio.code.core.database.dao.AgentTaskDao
import digital.vmstudio.code.core.database.dao.ConversationDao
import digital.vmstudio.code.core.database.dao.FileCacheDao
import digital.vmstudio.code.core.database.dao.GitRepositoryDao
import digital.vmstudio.code.core.database.dao.KnownHostKeyDao
import digital.vmstudio.code.core.database.dao.MessageDao
import digital.vmstudio.code.core.database.dao.ProjectDao
import digital.vmstudio.code.core.database.dao.ServerDao
import digital.vmstudio.code.core.database.dao.ToolExecutionDao
import digital.vmstudio.code.core.database.dao.TransferDao
import javax.inject.Singleton

/**
 * Hilt installs these bindings in the app-wide component. As a Kotlin object, its methods are
 * reached through the one INSTANCE that the generated factories call.
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * Scoped to the singleton component, so every DAO below comes from this one Room instance.
     * With dropAllTables = true, a missing migration drops every table in the file, not only those
     * Room created, before the schema is recreated. Renaming the file would leave the old data in
     * a separate file rather than carry it over.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): VmDatabase =
        Room.databaseBuilder(context, VmDatabase::class.java, "vmstudio.db")
            .fallbackToDestructiveMigration(dropAllTables = true)
            .build()

    /**
     * The DAO providers carry no scope, so each injection calls the accessor again, but always on
     * the shared database. Asking for any DAO builds that database first if it does not exist yet.
     */
    @Provides
    fun provideActivityDao(db: VmDatabase): ActivityDao = db.activityDao()

    @Provides
    fun provideAgentTaskDao(db: VmDatabase): AgentTaskDao = db.agentTaskDao()

    @Provides
    fun provideConversationDao(db: VmDatabase): ConversationDao = db.conversationDao()

    @Provides
    fun provideFileCacheDao(db: VmDatabase): FileCacheDao = db.fileCacheDao()

    @Provides
    fun provideGitRepositoryDao(db: VmDatabase): GitRepositoryDao = db.gitRepositoryDao()

    @Provides
    fun provideKnownHostKeyDao(db: VmDatabase): KnownHostKeyDao = db.knownHostKeyDao()

    @Provides
    fun provideMessageDao(db: VmDatabase): MessageDao = db.messageDao()

    @Provides
    fun provideProjectDao(db: VmDatabase): ProjectDao = db.projectDao()

    @Provides
    fun provideServerDao(db: VmDatabase): ServerDao = db.serverDao()

    @Provides
    fun provideToolExecutionDao(db: VmDatabase): ToolExecutionDao = db.toolExecutionDao()

    /**
     * Each DAO that this module hands to the graph needs its own provider, written like the ones
     * above.
     */
    @Provides
    fun provideTransferDao(db: VmDatabase): TransferDao = db.transferDao()
}
