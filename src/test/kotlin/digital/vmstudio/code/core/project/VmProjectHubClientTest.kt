package digital.vmstudio.code.core.project

import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.ConversationEntity
import digital.vmstudio.code.core.database.entity.MessageEntity
import digital.vmstudio.code.core.database.entity.MessageRole
import digital.vmstudio.code.core.database.entity.MessageStatus
import digital.vmstudio.code.core.database.entity.ProjectLocation
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hub client as the app builds it, against stubs/hub.py over TLS. */
@RunWith(RobolectricTestRunner::class)
class VmProjectHubClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val hub = StandIn("hub")
    private var graph = HubGraph(context)
    private val client get() = graph.client

    @Before
    fun pointAtHub() = runBlocking {
        graph.ssh.preferences.setHubBaseUrl("${hub.baseUrl}/wp-json/xcodes/v1")
    }

    @After
    fun stop() {
        graph.ssh.db.close()
        hub.close()
    }

    private suspend fun pair() = assertEquals(VmResult.Success(Unit), graph.hubKeys.store(KEY))

    private fun secret(id: String?) = runBlocking {
        (graph.ssh.credentials.read(id!!) as VmResult.Success).value.useAsString { it }
    }

    @Test
    fun hubKeyIsTested() = runBlocking {
        assertEquals(VmResult.Success(3), client.testHubKey(KEY))
        assertTrue((client.testHubKey("not-the-key") as VmResult.Failure).error is VmError.Authentication)
        val plain = client.testHubKey(KEY, "http://127.0.0.1:${hub.port}/wp-admin") as VmResult.Failure
        assertTrue(plain.error is VmError.Validation)
    }

    @Test
    fun googleSignInGivesHubSessionUntilLogout() = runBlocking {
        val verifier = "v".repeat(43)
        val session = (client.exchangeGoogleAuthorizationCode("4/standin-code", verifier) as VmResult.Success).value
        assertEquals("dev@example.com", session.email)
        assertTrue(client.exchangeGoogleAuthorizationCode("4/standin-code", verifier) is VmResult.Failure)
        // As AuthViewModel keeps it: the session token is the per-user hub key.
        val stored = graph.ssh.credentials.put(SecretType.OAUTH_ACCESS_TOKEN, "VM Project Hub session", Secret.of(session.accessToken))
        graph.ssh.preferences.setHubUserTokenCredential((stored as VmResult.Success).value.id)
        assertEquals(3, (client.fetchProjects() as VmResult.Success).value.size)

        assertEquals(VmResult.Success(Unit), client.revokeGoogleSession())
        assertTrue((client.fetchProjects() as VmResult.Failure).error is VmError.Authentication)
    }

    @Test
    fun projectsAndTasksAreFetchedOncePaired() = runBlocking {
        assertTrue((client.fetchProjects() as VmResult.Failure).error is VmError.Authentication)
        pair()
        val projects = (client.fetchProjects() as VmResult.Success).value
        assertEquals(listOf("Storefront", "Docs site", "Data pipeline"), projects.map { it.name })
        val storefront = projects.first()
        assertEquals(listOf(50, 1, 2), listOf(storefront.progressPercent, storefront.tasksDone, storefront.tasksTotal))
        assertEquals("/home/vmtest/storefront", storefront.universalPath())

        val tasks = (client.fetchTasks(projects) as VmResult.Success).value
        assertEquals(listOf("Storefront", "Storefront", "Docs site", "General"), tasks.map { it.projectName })
        assertEquals("2026-01-10", tasks.first().dueDate)
    }

    @Test
    fun taskStatusChangeReachesHub() = runBlocking {
        pair()
        assertEquals(VmResult.Success(Unit), client.updateTaskStatus("103", "done"))
        assertEquals("done", (client.fetchTasks() as VmResult.Success).value.single { it.id == "103" }.status)
        val docs = (client.fetchProjects() as VmResult.Success).value.single { it.id == "12" }
        assertEquals(100, docs.progressPercent)
        assertEquals(400, ((client.updateTaskStatus("103", "someday") as VmResult.Failure).error as VmError.Network).statusCode)
    }

    @Test
    fun credentialsSyncStoresSecretsAndSavesVpsServer() = runBlocking {
        pair()
        assertTrue(client.syncHubCredentialsAndVps() is VmResult.Success)
        val prefs = graph.ssh.preferences.preferences.first()
        assertEquals("ghp_standin0000000000000000000000000000", secret(prefs.githubTokenCredentialId))
        assertEquals("sk-standin-omniroute", secret(prefs.aiApiKeyCredentialId))
        assertEquals("evo-standin-key", secret(prefs.evolutionApiKeyCredentialId))
        assertEquals("ya29.standin-drive", secret(prefs.googleDriveTokenCredentialId))
        assertEquals(listOf("auto/best-coding", "https://wa.hub.example"), listOf(prefs.aiSelectedModelId, prefs.evolutionApiBaseUrl))

        val vps = graph.ssh.servers.getServers().first().single()
        assertEquals(listOf("Stand-in VPS", "127.0.0.1", "22", "vmtest"), listOf(vps.name, vps.host, "${vps.port}", vps.username))
        assertEquals("vmtest-pass", secret(vps.passwordCredentialId))
        assertEquals(vps.id, prefs.autoConnectServerId)
    }

    @Test
    fun hubProjectsAreImportedAsLocalProjects() = runBlocking {
        pair()
        client.syncHubCredentialsAndVps()
        val vps = graph.ssh.servers.getServers().first().single()
        // A local project made for hub project 110 is no match for hub project 11.
        graph.projects.create("Mobile app", "local", "/data/mobile", description = "VM Hub #110 · Stack: swift")
        assertEquals(VmResult.Success(3), client.syncUniversalProjects())

        val imported = graph.projects.observeAll().first().sortedBy { it.name }
        assertEquals(listOf("Data pipeline", "Docs site", "Mobile app", "Storefront"), imported.map { it.name })
        val storefront = imported.last()
        assertEquals(listOf(vps.id, "/home/vmtest/storefront", "kotlin"), listOf(storefront.serverId, storefront.remotePath, storefront.runtime))
        assertEquals(ProjectLocation.REMOTE_SSH, storefront.location)
        assertTrue(storefront.description.startsWith("VM Hub #11 · Stack: kotlin · Priority: HIGH"))
        assertEquals("/opt/vmstudio/repos/data-pipeline", imported.first().remotePath)

        assertEquals(VmResult.Success(3), client.syncUniversalProjects())
        assertEquals(4, graph.projects.observeAll().first().size)
    }

    @Test
    fun chatsAreUploadedDownloadedAndDeleted() = runBlocking {
        pair()
        val project = (graph.projects.create("Notes", "local", "/data/notes") as VmResult.Success).value
        graph.conversations.upsert(ConversationEntity("c1", project, "Deploy help", "omniroute", null, null, "/srv", "auto/best-coding", 1_000, 2_000, 12, 30, true))
        graph.messages.upsert(MessageEntity("m1", "c1", MessageRole.USER, "How do I deploy?", null, MessageStatus.COMPLETE, null, 4, null, 1_100, 0))
        graph.messages.upsert(MessageEntity("m2", "c1", MessageRole.ASSISTANT, "Run `make deploy`.", null, MessageStatus.COMPLETE, null, 5, "auto/best-coding", 1_200, 1))
        assertEquals(VmResult.Success(Unit), client.syncAllChatsToServer())

        // A fresh install on another phone: an empty database, paired with the same hub.
        graph.ssh.db.close()
        context.deleteDatabase("vmstudio.db")
        graph = HubGraph(context)
        assertEquals(VmResult.Success(1), client.syncAllChatsFromServer(force = true))
        val chat = graph.conversations.getById("c1")!!
        assertEquals(listOf("Deploy help", null, true), listOf(chat.title, chat.projectId, chat.isArchived))
        val restored = graph.messages.observeForConversation("c1").first()
        assertEquals(listOf("How do I deploy?", "Run `make deploy`."), restored.map { it.content })
        assertEquals(listOf(MessageRole.USER, MessageRole.ASSISTANT), restored.map { it.role })

        assertEquals(VmResult.Success(Unit), client.deleteChatFromServer("c1"))
        assertEquals(404, ((client.deleteChatFromServer("c1") as VmResult.Failure).error as VmError.Network).statusCode)
    }

    @Test
    fun sharedDriveIsListedPageByPage() = runBlocking {
        pair()
        val first = (client.listSharedDriveFiles() as VmResult.Success).value
        assertEquals(listOf("Designs", "Contracts", "Roadmap.pdf"), first.files.map { it.name })
        assertEquals(listOf(true, true, false), first.files.map { it.isFolder })
        val second = (client.listSharedDriveFiles(null, first.nextPageToken) as VmResult.Success).value
        assertEquals(listOf("Budget.xlsx", "Notes.txt"), second.files.map { it.name })
        assertEquals(null, second.nextPageToken)
        assertEquals(listOf("logo.svg", "mockup.png"), (client.listSharedDriveFiles("fld-designs") as VmResult.Success).value.files.map { it.name })
    }

    private companion object {
        const val KEY = "hub-test-key"
    }
}
