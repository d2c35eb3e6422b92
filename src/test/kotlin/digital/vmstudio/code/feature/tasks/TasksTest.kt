/*
 * Checks that marking a hub task done on the tasks screen reaches the hub. Hub settings are
 * written first, then the screen is composed over a view model from FeatureGraph. The change is
 * checked twice: once in the composed UI, and once by polling the hub's own task list.
 */
package digital.vmstudio.code.feature.tasks

import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.git.value
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.ComposeScreenRule
import digital.vmstudio.code.feature.FeatureGraph
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The tasks screen over TasksViewModel against the hub stand-in (stubs/hub.py). */
@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private val screen = ComposeScreenRule()
    private val rule = screen.compose

    @get:Rule
    val rules = screen.chain
    private val hub = StandIn("hub")
    private val graph = FeatureGraph(RuntimeEnvironment.getApplication())

    @After
    fun stop() {
        graph.ssh.db.close()
        hub.close()
    }

    @Test
    fun hubTaskStatusAdvancesFromTheTasksScreen() {
        runBlocking {
            // These settings are written before setContent, so graph.tasks() is only built once
            // the hub URL and key are stored.
            graph.ssh.preferences.setHubBaseUrl("${hub.baseUrl}/wp-json/xcodes/v1")
            graph.core.hubCredentials.store("hub-test-key").value()
        }
        rule.setContent { VmTheme { TasksScreen(onOpenConversation = {}, onReviewChanges = { _, _ -> }, viewModel = remember { graph.tasks() }) } }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Checkout page").fetchSemanticsNodes().isNotEmpty() }

        // Matching both texts picks the task card while it still shows In Progress; the next line
        // expects this one click to have turned it to Done.
        rule.onNode(hasText("Checkout page") and hasText("In Progress")).performClick()
        rule.onNode(hasText("Checkout page") and hasText("Done")).assertExists()
        rule.waitUntil(10_000) {
            // single throws unless exactly one task has id 101; the poll ends once the hub reports
            // that task as done, within 10 seconds.
            runBlocking { graph.core.hub.fetchTasks().value() }.single { it.id == "101" }.status == "done"
        }
    }
}
