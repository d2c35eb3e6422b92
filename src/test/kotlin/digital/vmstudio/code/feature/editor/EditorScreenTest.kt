/*
 * Opens a remote file in EditorScreen, saves it, then saves it again after a change made on the
 * server. The view model is built from one SshGraph, and a local Sshd serves the whole class. The
 * file is written with graph.files before the screen loads, and each save is checked by reading
 * the file back through graph.files. A write made directly through the SSH session between the two
 * saves must make the second save report a conflict and leave the server's content as it was.
 */
package digital.vmstudio.code.feature.editor

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideActivityDaoFactory
import digital.vmstudio.code.core.database.repository.ActivityRepository
import digital.vmstudio.code.core.git.GitHubGraph
import digital.vmstudio.code.core.ssh.SshGraph
import digital.vmstudio.code.core.ssh.Sshd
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
class EditorScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(ComponentActivityRegistered).around(rule)
    private val context = RuntimeEnvironment.getApplication()
    private val graph = SshGraph(context)

    @After
    fun close() = graph.db.close()

    @Test
    fun remoteFileIsOpenedSavedAndAChangeOnTheServerIsAConflict() {
        // A fresh name per run keeps tests from sharing one file in the common sshd home.
        val path = "${sshd.home}/editor-${System.nanoTime()}.kt"
        // trustedServer yields the saved server's id, and the file is written with it before the
        // view model first loads.
        val serverId = runBlocking { graph.trustedServer(sshd).also { graph.files.writeText(it, path, "val a = 1") } }
        val io = CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()
        val viewModel = EditorViewModel(
            graph.files,
            GitHubGraph(context).client,
            graph.servers,
            ActivityRepository(DatabaseModule_ProvideActivityDaoFactory.provideActivityDao(graph.db), io),
            SavedStateHandle(mapOf("serverId" to serverId, "path" to path)),
        )
        rule.setContent { VmTheme { EditorScreen(onNavigateBack = {}, viewModel = viewModel) } }
        // Waits for the editable field to hold the loaded text, so the replacement below edits the
        // loaded file and not an empty field.
        rule.waitFor(hasText("val a = 1") and hasSetTextAction())

        rule.onNode(hasSetTextAction()).performTextReplacement("val a = 2")
        rule.onNodeWithContentDescription("Save").performClick()
        // The save is taken as complete once a node shows the file's name, the part after the last
        // slash.
        rule.waitFor(hasText(path.substringAfterLast('/')))
        // The first save must have reached the server unchanged.
        assertEquals("val a = 2", runBlocking { (graph.files.readText(serverId, path) as VmResult.Success).value })

        // Overwrites the file outside the editor; echo adds a trailing newline, which is why the
        // expected text below ends in one.
        runBlocking { graph.connections.session(serverId).let { (it as VmResult.Success).value.exec("echo 'val b = 30' > $path") } }
        rule.onNode(hasSetTextAction()).performTextReplacement("val a = 3")
        rule.onNodeWithContentDescription("Save").performClick()
        rule.waitFor(hasText("This file changed on the server"))
        // The conflicting save must not have overwritten what the server now holds.
        assertEquals("val b = 30\n", runBlocking { (graph.files.readText(serverId, path) as VmResult.Success).value })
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
