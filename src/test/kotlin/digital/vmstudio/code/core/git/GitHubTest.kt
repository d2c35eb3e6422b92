package digital.vmstudio.code.core.git

import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.git.LocalFileChange.ChangeType
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GitHubTest {
    private val graph = GitHubGraph(RuntimeEnvironment.getApplication())
    private val client = graph.client

    /** A fresh repository of a fresh account, so the tests share nothing in the stand-in. */
    private suspend fun newRepo(vararg files: Pair<String, String>): String {
        graph.signIn("dev${System.nanoTime()}")
        val repo = graph.createRepo("app").getString("full_name")
        for ((path, text) in files) client.putFileContent(repo, path, text, "add $path", null).value()
        return repo
    }

    @Test
    fun deviceFlowSignInStoresTokenAndUsername() = runBlocking {
        val opened = mutableListOf<String>()
        var signedIn = false
        graph.coordinator.startOneClickSignIn({ opened += it }, { signedIn = true })
        val auth = awaitValue { graph.coordinator.state.value.pendingDeviceAuth }
        assertEquals("https://github.com/login/device", awaitValue { opened.firstOrNull() })
        graph.approve(auth.userCode, "octocat")
        awaitValue { signedIn.takeIf { it } }

        assertEquals("octocat", graph.preferences.preferences.first().githubUsername)
        assertTrue(graph.coordinator.state.value.isConnected)
        assertTrue(client.hasToken())
        assertEquals("octocat", client.refreshUsername().value())
    }

    @Test
    fun fileIsWrittenAndRead() = runBlocking {
        val repo = newRepo("docs/todo.md" to "first")
        client.putFileContent(repo, "docs/todo.md", "second", "edit todo", null).value()
        assertEquals("second", client.getFileContent(repo, "docs/todo.md").value())
        val directory = client.getFileContent(repo, "docs")
        assertTrue(directory is VmResult.Failure && directory.error is VmError.FileSystem)
    }

    @Test
    fun workflowIsDispatchedAndItsRunJobsAndLogsAreRead() = runBlocking {
        val repo = newRepo("gradlew" to "#!/bin/sh\n", "settings.gradle" to "include ':app'\n")
        client.createDefaultAndroidWorkflow(repo).value()
        assertEquals(".github/workflows/android.yml", client.listWorkflows(repo).value().single().path)

        client.dispatchWorkflow(repo, "android.yml").value()
        val run = awaitValue { client.listWorkflowRuns(repo).value().firstOrNull { it.status == "completed" } }
        assertEquals("success", run.conclusion)
        val job = client.getWorkflowRunJobs(repo, run.id).value().single()
        assertEquals("Assemble APK", job.name)
        assertTrue(job.steps.all { it.conclusion == "success" } && job.steps.any { it.name == "Build Debug APK" })
        assertTrue(client.getWorkflowJobLogs(repo, job.id).value().contains("./gradlew assembleDebug --no-daemon --stacktrace"))
    }

    @Test
    fun repositoryIsClonedToPhoneAndLocalChangeSyncedBack() = runBlocking {
        val repo = newRepo("README.md" to "hello", "src/App.kt" to "v1")
        val dir = File(graph.context.filesDir, "projects/app")
        client.cloneRepositoryToPhone(repo, dir, null, false) {}.value()
        assertEquals("v1", File(dir, "src/App.kt").readText())

        File(dir, "src/App.kt").apply { writeText("v2") }.setLastModified(System.currentTimeMillis() + 5_000)
        File(dir, "NOTES.md").writeText("new")
        File(dir, "README.md").delete()
        assertEquals(
            setOf("src/App.kt" to ChangeType.MODIFIED, "NOTES.md" to ChangeType.ADDED, "README.md" to ChangeType.DELETED),
            client.scanLocalChanges(dir).map { it.relativePath to it.type }.toSet(),
        )
        val synced = client.syncPhoneRepositoryToGitHub(dir, "phone edits", null) {}.value()
        assertEquals(3, synced.filesChanged)
        assertNotEquals("contents-api", synced.commitSha)
        assertEquals("v2", client.getFileContent(repo, "src/App.kt").value())
        assertEquals("new", client.getFileContent(repo, "NOTES.md").value())
        assertEquals(404, ((client.getFileContent(repo, "README.md") as VmResult.Failure).error as VmError.Network).statusCode)
        assertTrue(client.scanLocalChanges(dir).isEmpty())
        assertNull(client.syncPhoneRepositoryToGitHub(dir, "again", null) {}.value().commitSha)
    }

    @Test
    fun dispatchOfAMissingWorkflowSaysWhatToCheck() = runBlocking {
        val repo = newRepo("README.md" to "hello")
        val failure = client.dispatchWorkflow(repo) as VmResult.Failure
        assertEquals(404, (failure.error as VmError.Network).statusCode)
        assertTrue(failure.error.reason!!.startsWith("Check that this workflow exists"))
        assertTrue(client.createDefaultAndroidWorkflow(repo) is VmResult.Failure)
        assertTrue(client.listWorkflows(repo).value().isEmpty())
    }

    @Test
    fun lostCredentialReadsAsSignedOut() = runBlocking {
        newRepo()
        graph.credentials.delete(graph.preferences.preferences.first().githubTokenCredentialId!!).value()
        assertFalse(client.hasToken())
        assertTrue(client.readToken() is VmResult.Failure)
        assertNull(graph.preferences.preferences.first().githubTokenCredentialId)
    }

    companion object {
        private lateinit var github: StandIn

        @BeforeClass
        @JvmStatic
        fun start() {
            github = StandIn("github", host = "127.0.0.2", port = 443)
        }

        @AfterClass
        @JvmStatic
        fun stop() = github.close()
    }
}
