/*
 * Drives the agent chat and conversation list through view models built by ChatGraph on the
 * activity from ComposeOnActivity. One sshd and one StandIn gateway are started for the whole
 * class in the companion and shared by every test. Each test calls server to save a new server
 * against that sshd, trust its host key and point the AI settings at the gateway. It then shows a
 * chat on the SSH user's home folder and drives it through the UI. Commands and file edits wait
 * for approval, which tests grant either through the app's approval view model or directly on the
 * pending requests, then wait for the resulting tool text.
 */
package digital.vmstudio.code.feature.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import digital.vmstudio.code.StandIn
import digital.vmstudio.code.background.AgentRunService
import digital.vmstudio.code.core.common.preferences.AgentAutonomyLevel
import digital.vmstudio.code.core.ssh.command.CommandApprovalRequest
import digital.vmstudio.code.ui.CommandApprovalViewModel
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ui.theme.VmTheme
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The chat screen on its view model as the app builds them, against the gateway stand-in and the local sshd. */
@RunWith(RobolectricTestRunner::class)
class AgentChatScreenTest {
    /**
     * Supplies the compose rule and its rule chain, and also provides the waitFor, waitForText and
     * waitUntilGone helpers used below.
     */
    private val screen = ComposeOnActivity()
    private val compose = screen.compose

    @get:Rule
    val rules = screen.rules
    /**
     * Lazy because the activity only exists once the rules have launched it. JUnit makes a new
     * test instance, and so a new graph, for every test.
     */
    private val graph by lazy { ChatGraph(compose.activity) }

    /**
     * Unwraps a result or fails the test with the carried error, so a broken setup step stops at
     * its cause.
     */
    private fun <T> VmResult<T>.value(): T = when (this) {
        is VmResult.Success -> value
        is VmResult.Failure -> throw AssertionError("failed: $error")
    }

    /** A saved, trusted server and the gateway configured; returns the server id. */
    private fun server(tools: Boolean): String = runBlocking {
        val ssh = graph.ssh
        // The draft takes the port as text, and the password goes in as the secret input.
        val id = ssh.servers.save(
            ServerDraft(name = "box", host = "127.0.0.1", port = sshd.port.toString(), username = sshd.user, secretInput = sshd.password),
        ).value().id
        // The first connection to an unknown host key fails and leaves the key pending; trusting
        // it lets later sessions connect. value() fails the test if trusting fails.
        if (ssh.connections.session(id) is VmResult.Failure) ssh.connections.trustPendingHostKey(id).value()
        ssh.preferences.setAiBaseUrl(gateway.baseUrl)
        // Stores the key under SecretType.AI_API_KEY and saves only its credential id in the
        // preferences.
        ssh.preferences.setAiApiKeyCredentialId(ssh.credentials.put(SecretType.AI_API_KEY, "gateway", Secret.of("test-key")).value().id)
        ssh.preferences.setAiToolsEnabled(tools)
        // At this level commands and file edits wait for approval. The file-edit test expects the
        // chat to show this as "Mode: manual".
        ssh.preferences.setAgentAutonomyLevel(AgentAutonomyLevel.ASK_EVERY_TIME)
        id
    }

    private fun send(prompt: String) {
        // onNode requires exactly one match, so the chat must show a single editable field.
        compose.onNode(hasSetTextAction()).performTextInput(prompt)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    private fun openMenu(item: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(item).performClick()
    }

    private fun showChat(chat: AgentChatViewModel) = compose.setContent {
        VmTheme { AgentChatScreen(onBack = {}, onOpenDiff = { _, _ -> }, onOpenFile = { _, _ -> }, viewModel = chat) }
    }

    /** Waits for the command approval the agent's command asks for. */
    private fun approvalFor(command: String): CommandApprovalRequest {
        screen.waitFor { graph.ssh.approvals.pending.value?.command?.contains(command) == true }
        return graph.ssh.approvals.pending.value!!
    }

    @Test
    fun promptOnAServerFolderIsAnsweredListedAndReopened() {
        val id = server(tools = false)
        val list = graph.conversations()
        // Both vars are Compose state, so reassigning them later recomposes the single setContent
        // block below; setContent can only be called once per test.
        var chat by mutableStateOf(graph.chat(ARG_SERVER_ID to id, ARG_PATH to sshd.home))
        var showList by mutableStateOf(false)
        compose.setContent {
            VmTheme {
                if (showList) {
                    AgentConversationsScreen(
                        onOpenConversation = {}, onNewConversation = {}, onNewProjectChat = { _, _ -> }, onOpenProjects = {},
                        onOpenServers = {}, onOpenConnectors = {}, onOpenSettings = {}, viewModel = list,
                    )
                } else {
                    AgentChatScreen(onBack = {}, onOpenDiff = { _, _ -> }, onOpenFile = { _, _ -> }, viewModel = chat)
                }
            }
        }
        send("hello agent")
        screen.waitForText("You said: hello agent")
        // Set by the first answered prompt. The reopened chat below is built from this id alone.
        val conversationId = chat.uiState.value.conversationId!!

        showList = true
        screen.waitForText("hello agent")
        // The list entry shows the conversation's server folder.
        compose.onNodeWithText(sshd.home).assertExists()

        // No server or path arguments this time, so the reopened chat must restore both from the
        // stored conversation.
        chat = graph.chat(ARG_CONVERSATION_ID to conversationId)
        showList = false
        screen.waitForText("You said: hello agent")
        compose.onNodeWithText("hello agent").assertExists()
        // The reopened chat works on its stored server folder again.
        compose.onNodeWithText(sshd.home).assertExists()
        assertEquals(id, chat.uiState.value.serverId)
    }

    @Test
    fun commandAsksForApprovalAndItsResultIsShown() {
        val id = server(tools = true)
        showChat(graph.chat(ARG_SERVER_ID to id, ARG_PATH to sshd.home))
        send("please run `echo vm-chat-ok`")
        val request = approvalFor("echo vm-chat-ok")
        // The tool-call row reads "run_command · " plus the command, and it shows "Running…" while
        // approval is pending.
        compose.onNodeWithText("run_command · echo vm-chat-ok").assertExists()
        compose.onNodeWithText("Running…").assertExists()

        // Granted through the approval view model the app uses, rather than on the approvals
        // directly.
        CommandApprovalViewModel(graph.ssh.approvals).resolve(request.id, approved = true)
        screen.waitForText("Tool result: vm-chat-ok")
        screen.waitUntilGone("Running…")
    }

    @Test
    fun queuedPromptRunsAfterTheCurrentOneAndStopEndsARun() {
        val id = server(tools = true)
        val chat = graph.chat(ARG_SERVER_ID to id, ARG_PATH to sshd.home)
        showChat(chat)
        send("please run `echo first-run`")
        val first = approvalFor("echo first-run")
        // Sent while the first command still waits for approval, so it is held as queued rather
        // than answered.
        send("second prompt")
        screen.waitForText("Queued: second prompt")
        compose.onNodeWithText("You said: second prompt").assertDoesNotExist()

        // Once the first run finishes, the queued prompt is sent on its own.
        graph.ssh.approvals.resolve(first.id, approved = true)
        screen.waitForText("Tool result: first-run")
        screen.waitForText("You said: second prompt")
        compose.onNodeWithText("Queued: second prompt").assertDoesNotExist()

        // "Send now" ends the waiting run: its command row settles, the steered prompt shows once.
        send("please run `echo steered-away`")
        approvalFor("echo steered-away")
        send("steered prompt")
        screen.waitForText("Queued: steered prompt")
        // Sends the queued prompt at once, which ends the run still waiting on approval.
        compose.onNodeWithText("Send now").performClick()
        screen.waitForText("You said: steered prompt")
        // Exactly one node must match: the prompt appears in the transcript and is no longer
        // listed as queued.
        compose.onAllNodesWithText("steered prompt").assertCountEquals(1)
        compose.onNodeWithText("Running…").assertDoesNotExist()

        send("please run `echo never-run`")
        approvalFor("echo never-run")
        // Pressing Stop while the command is pending must cancel the request and end the
        // coordinator's run for this conversation.
        compose.onNodeWithContentDescription("Stop").performClick()
        screen.waitForText("Stopped.")
        screen.waitFor { graph.ssh.approvals.pending.value == null }
        assertFalse(graph.ai.coordinator.isRunning(chat.uiState.value.conversationId!!))
        compose.onNodeWithContentDescription("Stop").assertDoesNotExist()
        compose.onNodeWithText("Running…").assertDoesNotExist()
    }

    @Test
    fun fileEditIsAskedInTheModeOfTheAutonomySettingAndTheChosenModeApplies() {
        val id = server(tools = true)
        showChat(graph.chat(ARG_SERVER_ID to id, ARG_PATH to sshd.home))
        // The autonomy level set by server starts the mode selector at manual.
        screen.waitForText("Mode: manual")
        val path = "${sshd.home}/mode-${System.nanoTime()}.txt"
        // A prompt of the form "write <path>: <content>" leads to a write of content to path, as
        // the final check shows. nanoTime keeps the file new on every run.
        send("write $path: refused")
        screen.waitFor { graph.ai.fileEdits.pending.value?.path == path }
        graph.ai.fileEdits.resolve(graph.ai.fileEdits.pending.value!!.id, approved = false)
        screen.waitForText("Tool result: The user did not allow")
        // The refused edit leaves no file, so reading it fails.
        assertTrue(runBlocking { graph.ssh.files.readText(id, path) } is VmResult.Failure)

        // After switching to accept edits, the next write goes through although nothing resolves
        // an approval.
        compose.onNodeWithText("Mode: manual").performClick()
        compose.onNodeWithText("accept edits").performClick()
        send("write $path: written")
        screen.waitForText("Tool result: Wrote")
        assertEquals("written", runBlocking { graph.ssh.files.readText(id, path) }.value())
    }

    @Test
    fun taskReviewMarksAFailedCommandAndRunsASavedCheck() {
        val id = server(tools = true)
        val chat = graph.chat(ARG_SERVER_ID to id, ARG_PATH to sshd.home)
        showChat(chat)
        chat.chooseServerFolder(id, sshd.home)
        // `false` exits with status 1, giving the review a failed command to mark.
        send("please run `false`")
        graph.ssh.approvals.resolve(approvalFor("false").id, approved = true)
        screen.waitForText("Tool result: [exit code 1]")
        // The review is opened only after the run is over.
        screen.waitFor { !chat.uiState.value.isRunning }

        openMenu("Task Review")
        screen.waitForText("Add expected checks")
        compose.onNodeWithText("Failed").assertExists()
        compose.onNodeWithText("Add expected checks").performClick()
        // Types a check into the field whose text includes "Checks". `test -d /` exits 0 because /
        // is a directory, so running it must give Passed.
        compose.onNode(hasSetTextAction() and hasText("Checks")).performTextInput("test -d /")
        compose.onNodeWithText("Save").performClick()
        screen.waitForText("Not run in this chat")
        compose.onNodeWithText("Run").performClick()
        screen.waitForText("Passed")
    }

    @Test
    fun antigravitySessionsOfAServerWithoutPowerShellShowItsError() {
        val id = server(tools = false)
        showChat(graph.chat(ARG_SERVER_ID to id, ARG_PATH to sshd.home))
        // Listing the sessions runs a command containing powershell, which waits for approval like
        // any other command.
        openMenu("Antigravity sessions")
        graph.ssh.approvals.resolve(approvalFor("powershell").id, approved = true)
        screen.waitForText("Antigravity sessions could not be listed")
        // The sshd's shell has no powershell, and its own error text is shown.
        screen.waitForText("powershell: command not found")
    }

    @Test
    fun backgroundRunHasTheRunServiceWatchItsServer() {
        val id = server(tools = false)
        showChat(graph.chat(ARG_SERVER_ID to id, ARG_PATH to sshd.home))
        // The prompt is typed but not sent; the menu item below starts it in the background
        // instead.
        compose.onNode(hasSetTextAction()).performTextInput("summarise the project")
        openMenu("Run in background")
        screen.waitForText("Started in the background")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the started-service intents until none are left and keeps only those that carry
        // the server-id list. first throws if no intent carries a non-empty list.
        val watched = generateSequence { app.nextStartedService }.mapNotNull { it.getStringArrayListExtra(AgentRunService.EXTRA_SERVER_IDS) }
        assertEquals(listOf(id), watched.first { it.isNotEmpty() })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun promptBubbleTakesThePickedColourWithDarkTextOnIt() {
        val id = server(tools = false)
        // The picked bubble colour is stored as #RRGGBB text.
        runBlocking { graph.ssh.preferences.setChatBubbleColorHex("#14B8A6") }
        showChat(graph.chat(ARG_SERVER_ID to id, ARG_PATH to sshd.home))
        send("hello bubble")
        screen.waitForText("You said: hello bubble")
        // Window bounds of the prompt's text node; the pixels inside them are sampled below.
        val text = compose.onNodeWithText("hello bubble").fetchSemanticsNode().boundsInWindow
        val root = compose.activity.window.decorView
        // Draws the whole window into a bitmap. NATIVE graphics mode is needed for this drawing to
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // Collects every pixel in the bounds, so a 200 by 40 box gives 8,000 values.
        val pixels = (text.left.toInt() until text.right.toInt()).flatMap { x -> (text.top.toInt() until text.bottom.toInt()).map { bitmap.getPixel(x, it) } }
        // 0xFF14B8A6 is the picked colour with full alpha, matching the ARGB ints getPixel
        // returns.
        assertTrue("teal behind the prompt", 0xFF14B8A6.toInt() in pixels)
        // A luminance under 0.1 counts as dark, and at least one sampled pixel must reach it.
        assertTrue("dark text", pixels.any { Color.luminance(it) < 0.1f })
    }

    @Test
    fun refusedGatewayKeyShowsTheFailure() {
        val id = server(tools = false)
        runBlocking {
            // Swaps in a new credential holding a key the gateway refuses, replacing the accepted
            // one that server stored.
            graph.ssh.preferences.setAiApiKeyCredentialId(
                graph.ssh.credentials.put(SecretType.AI_API_KEY, "gateway", Secret.of("wrong-key")).value().id,
            )
        }
        showChat(graph.chat(ARG_SERVER_ID to id, ARG_PATH to sshd.home))
        send("hello agent")
        screen.waitForText("answered HTTP 401")
        // A refused request must not produce an answer.
        compose.onNodeWithText("You said: hello agent").assertDoesNotExist()
    }

    /**
     * Started once per class and shared by every test; server points each test's settings at the
     * same gateway.
     */
    companion object {
        private lateinit var sshd: Sshd
        private lateinit var gateway: StandIn

        @BeforeClass
        @JvmStatic
        fun start() {
            sshd = Sshd()
            gateway = StandIn("gateway")
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            // Both are closed after the last test of the class.
            gateway.close()
            sshd.close()
        }
    }
}
