/*
 * Configures and then tests the vm-hub connector through its detail screen. The registry, MCP
 * client and preferences come from one ConnectorGraph, and a hub StandIn supplies the baseUrl that
 * is typed into the form. viewModel() wires the GitHub sign-in coordinator by hand from the
 * graph's HTTP client, preferences and credentials, plus the main and IO dispatchers. After each
 * test the SSH database and the hub are closed.
 */
package digital.vmstudio.code.feature.connectors

import androidx.compose.runtime.remember
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideMainDispatcherFactory
import digital.vmstudio.code.core.connectors.ConnectorGraph
import digital.vmstudio.code.core.git.GitHubAuthCoordinator
import digital.vmstudio.code.core.git.GitHubOAuthClient
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.ComposeScreenRule
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The connector detail screen over the registry as the app builds it, with the hub connector against stubs/hub.py. */
@RunWith(RobolectricTestRunner::class)
class ConnectorDetailTest {
    private val screen = ComposeScreenRule()
    private val rule = screen.compose

    @get:Rule
    val rules = screen.chain
    private val context = RuntimeEnvironment.getApplication()
    private val hub = StandIn("hub")
    private val graph = ConnectorGraph(context)

    @After
    fun stop() {
        graph.ai.ssh.db.close()
        hub.close()
    }

    private fun viewModel(): ConnectorDetailViewModel {
        val io = CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()
        val github = GitHubRepositoryClient(graph.ai.http, graph.preferences, graph.credentials)
        val coordinator = GitHubAuthCoordinator(
            github, GitHubOAuthClient(context, graph.ai.http, graph.preferences, io), graph.preferences,
            CoroutinesModule_ProvideMainDispatcherFactory.provideMainDispatcher(), io,
        )
        return ConnectorDetailViewModel(graph.registry, coordinator, graph.ai.mcp, graph.preferences)
    }

    /**
     * Polls for up to 30 seconds until some node contains the text as a substring, so a message
     * with extra words around it still matches.
     */
    private fun waitForText(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun hubConnectorIsConfiguredAndTestedFromItsDetailScreen() {
        // remember keeps one view model across recompositions instead of building a new one on
        // each pass.
        rule.setContent { VmTheme { ConnectorDetailScreen("vm-hub", viewModel = remember { viewModel() }) } }
        waitForText("Not configured")

        // Replacement clears any text already in the field before the hub's address goes in.
        rule.onNodeWithText("Hub Base URL").performScrollTo().performTextReplacement(hub.baseUrl)
        // Text input appends to the key field, which the test expects to start empty.
        rule.onNodeWithText("Hub API Key (from WordPress X-Brain plugin)").performScrollTo().performTextInput("hub-test-key")
        rule.onNodeWithText("Configure").performScrollTo().performClick()
        // The sync message must appear before the connection is tested, so configuring has
        // finished by then.
        waitForText("(OmniRoute, GitHub & VPS credentials synced)")

        rule.onNodeWithText("Test connection").performScrollTo().performClick()
        // Both the URL and the workspace count in this message must match what the hub at baseUrl
        // answers.
        waitForText("Hub connected at ${hub.baseUrl} (3 workspaces)")
        rule.onNodeWithText("Connected").assertExists()
    }
}
