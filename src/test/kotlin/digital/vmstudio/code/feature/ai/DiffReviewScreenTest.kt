/*
 * Drives the diff review and folder picker screens over view models from ChatGraph, against one
 * local Sshd that the whole class shares. Each test saves and trusts a loopback server with
 * server() and prepares files on it through run(). It then sets the screen content and waits for
 * the text that the view model renders once its SSH work completes. Paths carry System.nanoTime()
 * because every test in the class writes into the same sshd home.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ui.theme.VmTheme
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The diff review and the folder picker on their view models as the app builds them, against the local sshd. */
@RunWith(RobolectricTestRunner::class)
class DiffReviewScreenTest {
    private val screen = ComposeOnActivity()
    private val compose = screen.compose

    @get:Rule
    val rules = screen.rules

    /**
     * Lazy, so the graph is built from compose.activity only when a test first uses it, after the
     * rule chain has launched the activity.
     */
    private val graph by lazy { ChatGraph(compose.activity) }

    /**
     * Unwraps a result and turns a Failure into an AssertionError that carries its error, so a
     * failed setup step stops the test at that step.
     */
    private fun <T> VmResult<T>.value(): T = when (this) {
        is VmResult.Success -> value
        is VmResult.Failure -> throw AssertionError("failed: $error")
    }

    /** A saved, trusted server; returns its id. */
    private fun server(): String = runBlocking {
        val id = graph.ssh.servers.save(
            ServerDraft(name = "box", host = "127.0.0.1", port = sshd.port.toString(), username = sshd.user, secretInput = sshd.password),
        ).value().id
        // If opening a session fails, the pending host key is trusted, and a failed trust then
        // fails the test through value().
        if (graph.ssh.connections.session(id) is VmResult.Failure) graph.ssh.connections.trustPendingHostKey(id).value()
        id
    }

    private fun run(id: String, command: String): String = runBlocking {
        val result = graph.ssh.guard.run(id, command).value()
        // The command's stderr is the assertion message, so a non-zero exit shows why the shell
        // command failed.
        assertEquals(result.stderr, 0, result.exitCode)
        result.stdout.trim()
    }

    @Test
    fun diffReviewShowsTheChangedFileAndCommitsIt() {
        val id = server()
        val repo = "${sshd.home}/review-${System.nanoTime()}"
        // Leaves a.txt committed as one and edited to two on branch main, so the review must show
        // -one, +two and the branch name.
        run(
            id,
            "git init -q -b main $repo && cd $repo && git config user.name Dev && git config user.email dev@example.test" +
                " && echo one > a.txt && git add a.txt && git commit -q -m init && echo two > a.txt",
        )
        val review = graph.diffReview("serverId" to id, "filePath" to "$repo/a.txt")
        compose.setContent { VmTheme { DiffReviewScreen(onBack = {}, viewModel = review) } }
        screen.waitForText("+two")
        compose.onNodeWithText("-one").assertExists()
        compose.onNodeWithText("main").assertExists()

        compose.onNodeWithText("Commit").performClick()
        compose.onNodeWithText("Commit file").performClick()
        screen.waitForText("Committed.")
        // No message is typed, so the commit's subject must be the one this flow supplies by
        // itself, Update a.txt.
        assertEquals("Update a.txt", run(id, "cd $repo && git log -1 --format=%s"))
        // Empty porcelain output means the commit left nothing uncommitted in the repository.
        assertEquals("", run(id, "cd $repo && git status --porcelain"))
    }

    @Test
    fun folderPickerListsAServerFolder() {
        val id = server()
        val base = "${sshd.home}/picker-${System.nanoTime()}"
        run(id, "mkdir -p $base/alpha/inner $base/beta && touch $base/notes.txt")
        var chosen: String? = null
        val picker = graph.folderPicker()
        compose.setContent { VmTheme { FolderPicker(id, base, onSelect = { chosen = it }, viewModel = picker) } }
        screen.waitForText("alpha")
        compose.onNodeWithText("beta").assertExists()
        // notes.txt is a plain file, and only folders are expected in the picker.
        compose.onNodeWithText("notes.txt").assertDoesNotExist()

        compose.onNodeWithText("alpha").performClick()
        screen.waitForText("inner")
        compose.onNodeWithText("Use this folder").performClick()
        // onSelect must receive the folder the picker navigated into, not the base it started
        // from.
        assertEquals("$base/alpha", chosen)
    }

    companion object {
        private lateinit var sshd: Sshd

        /**
         * One sshd serves every test in the class and is closed after the last one.
         */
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
