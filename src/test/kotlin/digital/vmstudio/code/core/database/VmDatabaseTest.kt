package digital.vmstudio.code.core.database

import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideActivityDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideAgentTaskDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideDatabaseFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideMessageDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideProjectDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideToolExecutionDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideTransferDaoFactory
import digital.vmstudio.code.core.database.entity.ActivityCategory
import digital.vmstudio.code.core.database.entity.AgentTaskEntity
import digital.vmstudio.code.core.database.entity.AgentTaskStatus
import digital.vmstudio.code.core.database.entity.ConversationEntity
import digital.vmstudio.code.core.database.entity.MessageEntity
import digital.vmstudio.code.core.database.entity.MessageRole
import digital.vmstudio.code.core.database.entity.MessageStatus
import digital.vmstudio.code.core.database.entity.ProjectEntity
import digital.vmstudio.code.core.database.entity.ProjectLocation
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.database.entity.TaskPriority
import digital.vmstudio.code.core.database.repository.ActivityRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VmDatabaseTest {
    private val db = DatabaseModule_ProvideDatabaseFactory.provideDatabase(RuntimeEnvironment.getApplication())
    private val io = CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()
    private val projects = DatabaseModule_ProvideProjectDaoFactory.provideProjectDao(db)
    private val tasks = DatabaseModule_ProvideAgentTaskDaoFactory.provideAgentTaskDao(db)

    @After
    fun close() = db.close()

    @Test
    fun opensFileDatabasePastSchemaCheckWithForeignKeysOn() {
        val sqlite = db.openHelper.writableDatabase
        assertEquals("vmstudio.db", java.io.File(sqlite.path!!).name)
        sqlite.query("PRAGMA foreign_keys").use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
    }

    @Test
    fun projectIsListedFavouritedAndDeleted() = runBlocking {
        projects.upsert(project("b", "Beta", lastOpened = 500))
        projects.upsert(project("a", "Alpha", lastOpened = 500))
        projects.upsert(project("c", "Gamma", lastOpened = 900))
        tasks.upsert(task("t", "c", AgentTaskStatus.TODO))
        // Lists that stay open, as on the Projects and project detail screens, follow every write.
        val open = CoroutineScope(Dispatchers.Default)
        val listed = projects.observeAll().map { list -> list.map { it.id } }.stateIn(open)
        val taskIds = tasks.observeForProject("c").map { list -> list.map { it.id } }.stateIn(open)
        assertEquals(listOf("c", "a", "b"), listed.value)

        projects.setFavorite("b", true)
        withTimeout(5_000) { listed.first { it == listOf("b", "c", "a") } }

        projects.deleteById("b")
        withTimeout(5_000) { listed.first { it == listOf("c", "a") } }

        tasks.deleteById("t")
        withTimeout(5_000) { taskIds.first { it.isEmpty() } }
        open.cancel()
    }

    @Test
    fun deletingProjectDeletesItsTasks() = runBlocking {
        projects.upsert(project("p", "App"))
        tasks.upsert(task("t", "p", AgentTaskStatus.TODO))
        projects.deleteById("p")
        assertEquals(emptyList<AgentTaskEntity>(), tasks.observeForProject("p").first())
    }

    @Test
    fun reconcilerInterruptsRunningTaskAndStreamingMessage() = runBlocking {
        val messages = DatabaseModule_ProvideMessageDaoFactory.provideMessageDao(db)
        projects.upsert(project("p", "App"))
        tasks.upsert(task("running", "p", AgentTaskStatus.RUNNING))
        tasks.upsert(task("todo", "p", AgentTaskStatus.TODO))
        db.conversationDao().upsert(
            ConversationEntity("c", null, "Chat", "omniroute", null, null, null, "m", 1, 1, 0, 0, false),
        )
        messages.upsert(message("streaming", MessageStatus.STREAMING, 1))
        messages.upsert(message("done", MessageStatus.COMPLETE, 2))

        StartupReconciler(
            db,
            messages,
            DatabaseModule_ProvideToolExecutionDaoFactory.provideToolExecutionDao(db),
            tasks,
            DatabaseModule_ProvideTransferDaoFactory.provideTransferDao(db),
            io,
        ).reconcile()

        assertEquals(
            mapOf("running" to AgentTaskStatus.INTERRUPTED, "todo" to AgentTaskStatus.TODO),
            tasks.observeForProject("p").first().associate { it.id to it.status },
        )
        assertEquals(
            listOf(MessageStatus.INTERRUPTED, MessageStatus.COMPLETE),
            messages.observeForConversation("c").first().map { it.status },
        )
    }

    @Test
    fun activityLogRecordsNewestFirstAndClears() = runBlocking {
        val activity = ActivityRepository(DatabaseModule_ProvideActivityDaoFactory.provideActivityDao(db), io)
        activity.record(ActivityCategory.PROJECT, "Opened", projectId = "p")
        Thread.sleep(2)
        activity.record(ActivityCategory.GIT, "Pulled", detail = "3 commits")
        assertEquals(
            listOf("Pulled" to null, "Opened" to "p"),
            activity.observeRecent().first().map { it.title to it.projectId },
        )
        activity.clearAll()
        assertEquals(0, activity.observeRecent().first().size)
    }

    private fun project(id: String, name: String, lastOpened: Long = 0) = ProjectEntity(
        id, name, "", ProjectLocation.LOCAL, null, null, null, "generic", null, ServerEnvironment.UNSPECIFIED,
        "[]", "[]", "[]", null, null, null, null, false, 1, 1, lastOpened,
    )

    private fun task(id: String, projectId: String, status: AgentTaskStatus) =
        AgentTaskEntity(id, projectId, null, id, "", status, TaskPriority.NORMAL, createdAtMillis = 1, updatedAtMillis = 1)

    private fun message(id: String, status: MessageStatus, sequence: Long) =
        MessageEntity(id, "c", MessageRole.ASSISTANT, "text", null, status, null, 0, null, sequence, sequence)
}
