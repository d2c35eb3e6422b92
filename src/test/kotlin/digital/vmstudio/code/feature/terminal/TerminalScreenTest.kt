/*
 * Runs a real shell command through the terminal screen and checks that its output appears. The
 * Sshd server is shared by every test in the class. Each test builds its own SshGraph, registers
 * the server as trusted, and passes its id to TerminalViewModel through SavedStateHandle. It then
 * closes its sessions and the database when done.
 */
package digital.vmstudio.code.feature.terminal

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import digital.vmstudio.code.core.ssh.SshGraph
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.ComponentActivityRegistered
import digital.vmstudio.code.feature.trustedServer
import digital.vmstudio.code.feature.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TerminalScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(ComponentActivityRegistered).around(rule)
    private val graph = SshGraph(RuntimeEnvironment.getApplication())

    @After
    fun close() = graph.db.close()

    @Test
    fun typedCommandsOutputShowsInTheSession() {
        val serverId = runBlocking { graph.trustedServer(sshd) }
        val viewModel = TerminalViewModel(graph.terminals, graph.guard, graph.preferences, graph.servers, SavedStateHandle(mapOf("serverId" to serverId)))
        rule.setContent { VmTheme { TerminalScreen(onBack = {}, viewModel = viewModel) } }

        // Waits until a shell prompt containing $ is shown before anything is typed.
        rule.waitFor(hasContentDescription("$", substring = true))
        // The escaped dollar keeps $((6*7)) literal in Kotlin, so the remote shell does the
        // arithmetic.
        rule.onNodeWithText("Command").performTextInput("echo term-\$((6*7))")
        rule.onNodeWithContentDescription("Send return").performClick()
        // term-42 can only appear if the shell evaluated 6*7; the leading newline requires it to
        // start an output line.
        rule.waitFor(hasContentDescription("\nterm-42", substring = true))
        viewModel.uiState.value.sessions.forEach { graph.terminals.close(it.id) }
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
