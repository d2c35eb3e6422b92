/*
 * Lists a remote folder in FilesScreen, then creates and deletes a file through it, checking each
 * step on the server through graph.files. The folder and a readme.txt are made before the
 * FilesViewModel first loads. The view model gets serverId and path through a SavedStateHandle. A
 * local Sshd serves the whole class, and the test removes its folder at the end.
 */
package digital.vmstudio.code.feature.files

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.SshGraph
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.ComponentActivityRegistered
import digital.vmstudio.code.feature.trustedServer
import digital.vmstudio.code.feature.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(ComponentActivityRegistered).around(rule)
    private val context = RuntimeEnvironment.getApplication()
    private val graph = SshGraph(context)

    @After
    fun close() = graph.db.close()

    @Test
    fun folderIsListedAndAFileIsCreatedAndDeleted() {
        // nanoTime keeps the folder unique in the shared sshd home.
        val dir = "${sshd.home}/files-${System.nanoTime()}"
        val serverId = runBlocking {
            graph.trustedServer(sshd).also {
                graph.files.createDirectory(it, dir)
                graph.files.writeText(it, "$dir/readme.txt", "hi")
            }
        }
        val viewModel = FilesViewModel(
            graph.files,
            FileTransfers(context, graph.files, CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()),
            graph.servers,
            ServerSelectionResolver(),
            SavedStateHandle(mapOf("serverId" to serverId, "path" to dir)),
        )
        rule.setContent { VmTheme { FilesScreen(onBack = {}, onOpenEditor = { _, _ -> }, viewModel = viewModel) } }
        // Seeing readme.txt proves the listing has loaded before any action is taken.
        rule.waitFor(hasText("readme.txt"))

        rule.onNodeWithContentDescription("New file").performClick()
        rule.onNodeWithText("Name").performTextInput("notes.md")
        rule.onNodeWithText("Create").performClick()
        // The new empty file is expected to show a size of 0 B, so waiting for that text waits for
        // the create to finish.
        rule.waitFor(hasText("0 B"))
        assertEquals(true, runBlocking { (graph.files.exists(serverId, "$dir/notes.md") as VmResult.Success).value })

        // The first Delete opens a confirmation whose own Delete button the second click presses.
        // Each lookup needs exactly one match on screen.
        rule.onNodeWithText("notes.md").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        // Waits until no node shows notes.md, then checks that the server agrees.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("notes.md")).fetchSemanticsNodes().isEmpty() }
        assertEquals(false, runBlocking { (graph.files.exists(serverId, "$dir/notes.md") as VmResult.Success).value })
        // Removes the test folder and everything in it.
        runBlocking { graph.files.delete(serverId, dir, recursive = true) }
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
