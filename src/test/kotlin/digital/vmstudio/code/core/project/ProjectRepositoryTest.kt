package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.ProjectLocation
import digital.vmstudio.code.core.ssh.model.ServerDraft
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectRepositoryTest {
    private val graph = HubGraph(RuntimeEnvironment.getApplication())
    private val projects = graph.projects

    @After
    fun close() = graph.ssh.db.close()

    @Test
    fun projectsForSavedServerAndPhoneAreCreatedAndListed() = runBlocking {
        val server = (graph.ssh.servers.save(ServerDraft(name = "Box", host = "127.0.0.1", username = "vmtest", secretInput = "pw")) as VmResult.Success).value
        val remote = (projects.create("Api", server.id, "/home/vmtest/api", branch = "main") as VmResult.Success).value
        val phone = (projects.create("Notes", "local", "/data/notes") as VmResult.Success).value
        projects.markOpened(phone)

        val listed = projects.observeAll().first()
        assertEquals(listOf(phone, remote), listed.map { it.id })
        val api = listed.single { it.id == remote }
        assertEquals(listOf(server.id, "/home/vmtest/api", "main"), listOf(api.serverId, api.remotePath, api.branch))
        assertTrue(api.isRemote())
        val notes = projects.get(phone)!!
        assertEquals(listOf("local", "/data/notes"), listOf(notes.serverId, notes.remotePath))
        assertTrue(notes.isLocal())
    }

    @Test
    fun unknownServerIsRefusedAndNoServerMakesAConnectorProject() = runBlocking {
        val refused = projects.create("Fleet", "vps_vmstudio_cloud_sovereign", "/home/site")
        assertTrue((refused as VmResult.Failure).error is VmError.NotFound)

        val id = (projects.create("owner/app", null, "/github/owner/app") as VmResult.Success).value
        val github = projects.get(id)!!
        assertEquals(listOf(null, ProjectLocation.CONNECTOR), listOf(github.serverId, github.location))
        assertEquals(VmResult.Success(Unit), projects.update(github.copy(serverId = "local")))
        assertEquals("local", projects.get(id)!!.serverId)
        assertEquals(VmResult.Success(Unit), projects.delete(id))
        assertEquals(null, projects.get(id))
    }
}
