/*
 * Adds a server through ServerEditScreen, finds it in ServersScreen and connects it from
 * ServerDetailScreen, switching among the three through one Compose state. A local Sshd serves the
 * whole class. All three view models share the SshGraph's servers and connections, so what the
 * form saves is what the list shows and what the detail connects. After the host key is trusted on
 * screen, the test checks the connection state held by graph.connections itself.
 */
package digital.vmstudio.code.feature.servers

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import digital.vmstudio.code.core.network.radar.DevRadar
import digital.vmstudio.code.core.ssh.SshGraph
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ssh.connection.SshConnectionState
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.ComponentActivityRegistered
import digital.vmstudio.code.feature.waitFor
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerScreensTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(ComponentActivityRegistered).around(rule)
    private val graph = SshGraph(RuntimeEnvironment.getApplication())

    @After
    fun close() = graph.db.close()

    @Test
    fun serverAddedThroughTheFormIsListedAndConnectsOnceItsHostKeyIsTrusted() {
        // Holds edit, list or detail; onSaved and onOpenServer move it forward.
        var screen by mutableStateOf("edit")
        // A plain variable set before the screen changes, so the detail view model reads the
        // chosen id when it is built.
        var openedId = ""
        rule.setContent {
            VmTheme {
                when (screen) {
                    "edit" -> ServerEditScreen(
                        onBack = {},
                        onSaved = { screen = "list" },
                        viewModel = ServerEditViewModel(graph.servers, graph.connections, SavedStateHandle()),
                    )
                    "list" -> ServersScreen(
                        onOpenServer = { openedId = it; screen = "detail" },
                        onAddServer = {},
                        viewModel = ServersViewModel(graph.servers, graph.connections, DevRadar()),
                    )
                    else -> ServerDetailScreen(
                        onBack = {}, onEdit = {}, onOpenTerminal = {}, onOpenFiles = {},
                        viewModel = ServerDetailViewModel(graph.connections, graph.servers, graph.preferences, SavedStateHandle(mapOf("serverId" to openedId))),
                    )
                }
            }
        }
        rule.onNodeWithText("Name").performTextInput("Loopback box")
        rule.onNodeWithText("Host").performTextInput("127.0.0.1")
        // Port and Username use replacement, so any value the form prefilled is cleared first.
        rule.onNodeWithText("Port").performTextReplacement(sshd.port.toString())
        rule.onNodeWithText("Username").performTextReplacement(sshd.user)
        // Matching the text together with a set-text action picks the password field itself, not
        // another node that carries the word Password.
        rule.onNode(hasText("Password") and hasSetTextAction()).performScrollTo().performTextInput(sshd.password)
        rule.onNodeWithText("Save").performScrollTo().performClick()

        // The list row shows user@host:port, and waiting on it confirms that the save reached the
        // list.
        rule.waitFor(hasText("${sshd.user}@127.0.0.1:${sshd.port}"))
        rule.onNodeWithText("Loopback box").performClick()
        rule.onNodeWithText("Connect").performClick()
        // The first connect is expected to stop at a prompt that offers Trust.
        rule.waitFor(hasText("Trust"))
        rule.onNodeWithText("Trust").performClick()
        rule.waitFor(hasText("Connected"))
        // Reads the state from the graph rather than the screen, so the shared connections object
        // must hold a Connected session for this id.
        assertTrue(graph.connections.connectionState(openedId).value is SshConnectionState.Connected)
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
