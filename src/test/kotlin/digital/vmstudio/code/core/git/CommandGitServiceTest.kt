package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.SshGraph
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ssh.model.ServerDraft
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommandGitServiceTest {
    private val graph = SshGraph(RuntimeEnvironment.getApplication())
    private val git = CommandGitService(graph.guard)

    @After
    fun close() = graph.db.close()

    /** A saved, trusted server and a repository on it with one commit of a.txt ("one"). */
    private suspend fun serverWithRepository(): Pair<String, String> {
        val id = graph.servers.save(
            ServerDraft(name = "git", host = "127.0.0.1", port = sshd.port.toString(), username = sshd.user, secretInput = sshd.password),
        ).value().id
        if (graph.connections.session(id) is VmResult.Failure) graph.connections.trustPendingHostKey(id).value()
        val repo = "${sshd.home}/repo-${System.nanoTime()}"
        val setup = graph.guard.run(
            id,
            "git init -q -b main $repo && cd $repo && git config user.name Dev && git config user.email dev@example.test" +
                " && echo one > a.txt && git add a.txt && git commit -q -m init",
        ).value()
        assertEquals(setup.stderr, 0, setup.exitCode)
        return id to repo
    }

    @Test
    fun statusDiffAndCommitOfAChange() = runBlocking {
        val (id, repo) = serverWithRepository()
        graph.guard.run(id, "echo two > a.txt && echo new > b.txt", projectRoot = repo).value()

        val status = git.status(id, repo).value()
        assertEquals("main", status.branch)
        assertEquals(listOf(GitStatus.Entry("a.txt", ' ', 'M'), GitStatus.Entry("b.txt", '?', '?')), status.files)
        val diff = git.diff(id, repo, "a.txt").value()
        assertTrue(diff.text.contains("-one\n+two"))
        assertEquals(1 to 1, diff.additions to diff.removals)

        git.add(id, repo).value()
        val commit = git.commit(id, repo, "Edit a, add b").value()
        assertTrue(git.status(id, repo).value().isClean)
        assertEquals("$commit Edit a, add b", graph.guard.run(id, "git log -1 --format='%H %s'", projectRoot = repo).value().stdout.trim())
        assertEquals(listOf(DiscoveredGitRepo(repo, repo.substringAfterLast('/'))), git.discoverRepositories(id, repo).value())
    }

    @Test
    fun failingGitCommandCarriesItsOutput() = runBlocking {
        val (id, repo) = serverWithRepository()
        val error = (git.commit(id, repo, "nothing") as GitResult.Failure).error as VmError.Command
        assertEquals(1, error.exitCode)
        assertTrue(error.reason!!.contains("nothing to commit"))
    }

    private fun <T> GitResult<T>.value(): T = when (this) {
        is GitResult.Success -> value
        is GitResult.Failure -> throw AssertionError("failed: $error")
    }

    companion object {
        private lateinit var sshd: Sshd

        @BeforeClass
        @JvmStatic
        fun start() {
            sshd = Sshd()
        }

        @AfterClass
        @JvmStatic
        fun stop() = sshd.close()
    }
}
