/*
 * Drives the project create, list and detail screens over FeatureGraph view models, against a bare
 * origin and a clone made on a local Sshd that the class shares. serverWithClone() saves and
 * trusts a server named dev box, builds both repositories and returns the server id, clone path
 * and origin path. Each test then creates the project, through the UI or through
 * graph.core.projects, and waits for git state on the detail screen. Commands run over
 * graph.ssh.guard set up each case, such as a vanished origin for the failing pull.
 */
package digital.vmstudio.code.feature.projects

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.git.value
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.ComposeScreenRule
import digital.vmstudio.code.feature.FeatureGraph
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The projects screens over the app's view models, against a git repository on the local sshd. */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    private val screen = ComposeScreenRule()
    private val rule = screen.compose

    @get:Rule
    val rules = screen.chain
    private val graph = FeatureGraph(RuntimeEnvironment.getApplication())

    @After
    fun close() = graph.ssh.db.close()

    /** A saved, trusted server "dev box" with a clone of a bare repository: a.txt committed and pushed, then edited. */
    private fun serverWithClone(): Triple<String, String, String> = runBlocking {
        val server = graph.ssh.servers.save(
            ServerDraft(name = "dev box", host = "127.0.0.1", port = sshd.port.toString(), username = sshd.user, secretInput = sshd.password),
        ).value()
        // If opening a session fails, the pending host key is trusted, and a failed trust fails
        // the test through value().
        if (graph.ssh.connections.session(server.id) is VmResult.Failure) graph.ssh.connections.trustPendingHostKey(server.id).value()
        val base = "${sshd.home}/p-${System.nanoTime()}"
        // Ends with a.txt pushed as one and edited to two, so status shows " M a.txt" and the
        // branch is level with main on origin.
        val setup = graph.ssh.guard.run(
            server.id,
            "git init -q --bare -b main $base/origin.git && git clone -q $base/origin.git $base/app 2>/dev/null && cd $base/app" +
                " && git config user.name Dev && git config user.email dev@example.test && echo one > a.txt && git add a.txt" +
                " && git commit -q -m init && git push -q -u origin main && echo two > a.txt",
        ).value()
        assertEquals(setup.stderr, 0, setup.exitCode)
        // The order is server id, clone path, origin path, as the tests destructure it.
        Triple(server.id, "$base/app", "$base/origin.git")
    }

    /**
     * Unlike the substring helpers in the other tests, this one needs a node's whole text to
     * match, for up to 30 seconds.
     */
    private fun waitForText(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun projectCreatedOnTheServerIsListedAndItsDetailShowsGitStatus() {
        val (_, path, _) = serverWithClone()
        // Chooses the screen: create, list, or any other value taken as a project id whose detail
        // is shown.
        var shown by mutableStateOf("create")
        rule.setContent {
            VmTheme {
                // Each branch remembers its own view model, so entering a branch builds a fresh
                // one.
                when (val current = shown) {
                    "create" -> ProjectCreateScreen(onCreated = { shown = "list" }, viewModel = remember { graph.projectCreate() })
                    "list" -> ProjectsScreen(onOpenProject = { shown = it }, onCreateProject = {}, viewModel = remember { graph.projects() })
                    else -> ProjectDetailScreen(viewModel = remember { graph.projectDetail(current) })
                }
            }
        }
        rule.onNodeWithText("Existing folder").performClick()
        rule.onNodeWithText("Name").performTextInput("storefront")
        // The server choices appear once saved servers load, so dev box is awaited before it is
        // clicked.
        waitForText("dev box")
        rule.onNodeWithText("dev box").performClick()
        // Replacement clears any folder the form holds before the clone path goes in.
        rule.onNodeWithText("Folder").performTextReplacement(path)
        rule.onNodeWithText("Create project").performScrollTo().performClick()

        waitForText("Projects")
        waitForText("storefront")
        // Invokes the node's click semantics action directly, without an input gesture.
        rule.onNodeWithText("storefront").performSemanticsAction(SemanticsActions.OnClick)
        // Pushed and untouched since, the branch is neither ahead of nor behind origin.
        waitForText("Branch main · ahead 0 · behind 0")
        rule.onNodeWithText(" M a.txt").assertExists()
    }

    @Test
    fun commitMadeFromTheDetailScreenIsInTheRepository() {
        val (serverId, path, origin) = serverWithClone()
        // Created directly, so the test starts on the detail screen.
        val projectId = runBlocking { graph.core.projects.create("storefront", serverId, path).value() }
        rule.setContent { VmTheme { ProjectDetailScreen(viewModel = remember { graph.projectDetail(projectId) }) } }
        // The detail screen has loaded git status once the modified file shows.
        waitForText(" M a.txt")

        rule.onNodeWithText("Commit message").performScrollTo().performTextInput("Second line")
        rule.onNodeWithText("Commit & push").performScrollTo().performClick()
        waitForText("Working tree clean")
        // Reading from the bare origin proves the commit was pushed. %s:%an gives subject and
        // author, and the author comes from the clone's git config, Dev.
        val log = runBlocking { graph.ssh.guard.run(serverId, "git --git-dir=$origin log -1 --format=%s:%an main").value() }
        assertEquals("Second line:Dev", log.stdout.trim())
    }

    @Test
    fun failedPullShowsWhyGitFailed() {
        val (serverId, path, origin) = serverWithClone()
        // Moving the origin away leaves the clone's remote pointing at nothing, so the pull must
        // fail.
        runBlocking { graph.ssh.guard.run(serverId, "mv $origin $origin-gone").value() }
        val projectId = runBlocking { graph.core.projects.create("storefront", serverId, path).value() }
        rule.setContent { VmTheme { ProjectDetailScreen(viewModel = remember { graph.projectDetail(projectId) }) } }
        waitForText(" M a.txt")

        rule.onNodeWithText("Pull").performScrollTo().performClick()
        // The error panel is the list's first row, above the scrolled-to git card.
        rule.waitUntil(30_000) {
            // Scrolls back to the top on each poll, because the Pull click scrolled the list down
            // to the git card.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            // A substring match, so text after the quoted git error may vary.
            rule.onAllNodesWithText("Git pull failed: git pull failed: fatal: '$origin' does not appear to be a git repository", substring = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun projectWithoutAServerOnALinuxPathIsProbedOnTheServerItIsMappedTo() {
        val (serverId, path, _) = serverWithClone()
        // An empty gradlew is placed in the clone for the detail screen's probe to find on the
        // server.
        runBlocking { graph.ssh.guard.run(serverId, "touch $path/gradlew").value() }
        // No server id is given, so the detail view model must reach the server from the path
        // alone.
        val projectId = runBlocking { graph.core.projects.create("storefront", null, path).value() }
        rule.setContent { VmTheme { ProjectDetailScreen(viewModel = remember { graph.projectDetail(projectId) }) } }
        // The Android card sits below the git card, out of the first screen.
        rule.waitUntil(30_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToKey("build") }.isSuccess }
    }

    companion object {
        private lateinit var sshd: Sshd

        @BeforeClass
        @JvmStatic
        fun start() {
            // One sshd serves all tests in the class and is closed after the last one.
            sshd = Sshd()
        }

        @AfterClass
        @JvmStatic
        fun stop() = sshd.close()
    }
}
