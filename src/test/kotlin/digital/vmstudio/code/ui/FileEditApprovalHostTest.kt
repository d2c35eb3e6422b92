/*
 * Drives a file edit approval from the gate's side and checks the dialog. The request shows a line
 * diff and a production label. Pressing Apply Changes completes the request with true.
 */
package digital.vmstudio.code.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import digital.vmstudio.code.core.ai.omniroute.agent.DefaultFileEditApprovalGate
import digital.vmstudio.code.core.ai.omniroute.agent.FileEditApprovalRequest
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.ComponentActivityRegistered
import digital.vmstudio.code.feature.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileEditApprovalHostTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(ComponentActivityRegistered).around(rule)

    @Test
    fun agentsEditShowsItsDiffAndIsAppliedWhenAllowed() {
        val gate = DefaultFileEditApprovalGate()
        rule.setContent { VmTheme { FileEditApprovalHost(viewModel = FileEditApprovalViewModel(gate)) } }
        // Unconfined starts request on this thread at once, so it is already waiting in the gate
        // before the dialog is looked for.
        val answer = CoroutineScope(Dispatchers.Unconfined).async {
            gate.request(FileEditApprovalRequest(path = "/srv/app/main.py", oldContent = "a\nb\n", newContent = "a\nc\n", isNewFile = false, serverName = "vps", isProduction = true))
        }
        rule.waitFor(hasText("Approve File Edit?"))
        // Only the second line changes, from b to c, so the diff shows - b and + c.
        rule.onNodeWithText("+ c").assertExists()
        rule.onNodeWithText("- b").assertExists()
        rule.onNodeWithText("Production").assertExists()
        rule.onNodeWithText("Apply Changes").performClick()
        rule.waitUntil(5_000) { answer.isCompleted }
        // The answer has already completed here, so runBlocking does not wait; true means the edit
        // was approved.
        assertTrue(runBlocking { answer.await() })
    }
}
