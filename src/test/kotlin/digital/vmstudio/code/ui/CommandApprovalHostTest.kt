/*
 * Checks that a terminal command which deletes a directory is held for approval: denying it leaves
 * the directory in place, and allowing it runs the command. The terminal screen and the approval
 * dialog are composed together in one Box. Their view models are built from the same SshGraph.
 * Whether the directory exists is read through the graph's file access on the shared Sshd server.
 */
package digital.vmstudio.code.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.SshGraph
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.ComponentActivityRegistered
import digital.vmstudio.code.feature.terminal.TerminalScreen
import digital.vmstudio.code.feature.terminal.TerminalViewModel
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
class CommandApprovalHostTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(ComponentActivityRegistered).around(rule)
    private val graph = SshGraph(RuntimeEnvironment.getApplication())

    @After
    fun close() = graph.db.close()

    @Test
    fun riskyTerminalCommandWaitsForTheDialogAndRunsOnlyWhenAllowed() {
        // A nanoTime suffix gives each run its own directory under the server home.
        val marker = "${sshd.home}/approval-${System.nanoTime()}"
        val serverId = runBlocking { graph.trustedServer(sshd) }
        // The cast throws if the lookup fails, so a failed check breaks the test instead of
        // reading as absent.
        val exists = { runBlocking { (graph.files.exists(serverId, marker) as VmResult.Success).value } }
        runBlocking { graph.files.createDirectory(serverId, marker) }
        val terminal = TerminalViewModel(graph.terminals, graph.guard, graph.preferences, graph.servers, SavedStateHandle(mapOf("serverId" to serverId)))
        rule.setContent {
            VmTheme {
                Box {
                    TerminalScreen(onBack = {}, viewModel = terminal)
                    CommandApprovalHost(viewModel = CommandApprovalViewModel(graph.approvals))
                }
            }
        }
        rule.waitFor(hasContentDescription("$", substring = true))
        // The test expects this rm -rf command to bring up the dialog; $((1+1)) is left to the
        // shell, so gone-2 in the output shows the whole line ran.
        val command = "rm -rf $marker && echo gone-\$((1+1))"

        rule.onNodeWithText("Command").performTextInput(command)
        rule.onNodeWithContentDescription("Send return").performClick()
        rule.waitFor(hasText("Run this command?"))
        rule.onNodeWithText(command).assertExists()
        rule.onNodeWithText("Deny").performClick()
        // After Deny the command must not run, so the directory has to still exist.
        rule.waitFor(hasText("Command not approved"))
        assertEquals(true, exists())

        rule.onNodeWithText("Command").performTextInput(command)
        rule.onNodeWithContentDescription("Send return").performClick()
        rule.waitFor(hasText("Run this command?"))
        rule.onNodeWithText("Run").performClick()
        // echo runs only after rm succeeds, so seeing gone-2 ensures the delete finished before
        // existence is checked again.
        rule.waitFor(hasContentDescription("\ngone-2", substring = true))
        assertEquals(false, exists())
        // Closes every terminal session the view model opened; close() then closes the database.
        terminal.uiState.value.sessions.forEach { graph.terminals.close(it.id) }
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
