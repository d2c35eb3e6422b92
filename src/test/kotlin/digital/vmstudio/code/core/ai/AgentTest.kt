package digital.vmstudio.code.core.ai

import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.ai.background.AgentRunWatcher
import digital.vmstudio.code.core.ai.background.BackgroundAgentRunner
import digital.vmstudio.code.core.ai.background.OmniRouteBackgroundRunner
import digital.vmstudio.code.core.ai.mcp.McpServer
import digital.vmstudio.code.core.ai.mcp.McpServerConfig
import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.ai.model.AgentPermissionMode
import digital.vmstudio.code.core.ai.model.AgentRunConfig
import digital.vmstudio.code.core.ai.omniroute.OmniRouteModelCatalog
import digital.vmstudio.code.core.ai.repository.StoredEntry
import digital.vmstudio.code.core.common.preferences.AgentAutonomyLevel
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ssh.model.ServerDraft
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    /**
     * A fresh graph per test: JUnit builds one instance per test method, while sshd and gateway
     * are shared by the whole class.
     */
    private val graph = AiGraph(RuntimeEnvironment.getApplication())

    /**
     * Unwraps a result or fails the test with its error, so a setup step stops the test at the
     * first failure.
     */
    private fun <T> VmResult<T>.value(): T = when (this) {
        is VmResult.Success -> value
        is VmResult.Failure -> throw AssertionError("failed: $error")
    }

    /** The server saved and trusted, the gateway configured; returns the server id. */
    private suspend fun setUp(baseUrl: String = gateway.baseUrl, tools: Boolean = false): String {
        val ssh = graph.ssh
        val id = ssh.servers.save(
            ServerDraft(name = "box", host = "127.0.0.1", port = sshd.port.toString(), username = sshd.user, secretInput = sshd.password),
        ).value().id
        // A failed first session is treated as a host key awaiting trust; if trusting it fails
        // too, value() ends the test.
        if (ssh.connections.session(id) is VmResult.Failure) ssh.connections.trustPendingHostKey(id).value()
        ssh.preferences.setAiBaseUrl(baseUrl)
        ssh.preferences.setAiApiKeyCredentialId(ssh.credentials.put(SecretType.AI_API_KEY, "gateway", Secret.of("test-key")).value().id)
        ssh.preferences.setAiToolsEnabled(tools)
        // The approval test below relies on this level to see each command on the approval queue.
        ssh.preferences.setAgentAutonomyLevel(AgentAutonomyLevel.ASK_EVERY_TIME)
        return id
    }

    /** Runs one prompt through the coordinator as the chat does and returns the events it published. */
    private suspend fun turn(serverId: String, conversationId: String, prompt: String): List<AgentEvent> {
        val events = mutableListOf<AgentEvent>()
        val done = CompletableDeferred<Unit>()
        // The queue id is built from the prompt. The block runs when the coordinator starts the
        // turn, forwards each event to the handle and keeps it for the caller.
        graph.coordinator.enqueueOrStart(conversationId, "q-$prompt", prompt, 0) { handle ->
            try {
                // Stored before the run, so the transcript lists the prompt ahead of the answer,
                // as the first test checks.
                graph.conversations.appendUserPrompt(conversationId, prompt)
                graph.provider.run(AgentRunConfig(serverId, sshd.home, prompt)).collect {
                    handle.emitEvent(it)
                    events += it
                }
            } finally {
                // Completed in finally, so a failing run still releases the await below instead of
                // leaving it to hit the timeout.
                done.complete(Unit)
            }
        }
        // Bounds the whole turn to 30 seconds, including any wait in the coordinator's queue.
        withTimeout(30_000) { done.await() }
        return events
    }

    @Test
    fun turnStreamsTheAnswerAndIsStored() = runBlocking {
        val id = setUp()
        val events = turn(id, "chat-1", "hello agent")
        assertEquals("You said: hello agent", events.filterIsInstance<AgentEvent.AssistantDelta>().joinToString("") { it.text })
        assertTrue(events.last() is AgentEvent.Completed)
        val transcript = graph.conversations.loadTranscript("chat-1").value()
        // Non-user entries are cast to Assistant, so any other entry kind in this transcript fails
        // the test; exactly the prompt and the answer are expected.
        assertEquals(listOf("hello agent", "You said: hello agent"), transcript.map { (it as? StoredEntry.User)?.text ?: (it as StoredEntry.Assistant).text })
        assertEquals(1, graph.conversations.observeConversations().first().size)
    }

    @Test
    fun runWithNoModelToPickFailsAsAnEvent() = runBlocking {
        val id = setUp()
        // Clearing the model list and the selection leaves nothing to pick, and the run is
        // expected to publish exactly one Failed event.
        graph.ssh.preferences.setAiModels(emptyList(), emptySet())
        val failed = turn(id, "chat-none", "hello agent").single() as AgentEvent.Failed
        assertEquals("No AI model is selected", failed.error.summary)
    }

    @Test
    fun commandRunsAfterApprovalAndDeniedOneDoesNot() = runBlocking {
        val id = setUp(tools = true)
        val answers = launch {
            // Approves only commands that start with echo and denies the rest, so the touch below
            // is refused.
            graph.ssh.approvals.pending.filterNotNull().collect { request ->
                graph.ssh.approvals.resolve(request.id, approved = request.command.startsWith("echo"))
            }
        }
        val allowed = turn(id, "chat-2", "please run `echo vm-agent-ok`")
        val finished = allowed.filterIsInstance<AgentEvent.ToolFinished>().single()
        assertFalse(finished.isError)
        assertTrue(finished.output.contains("vm-agent-ok"))
        assertTrue((allowed.last() as AgentEvent.Completed).resultText!!.contains("vm-agent-ok"))

        val marker = "/tmp/vm-agent-${System.nanoTime()}"
        val denied = turn(id, "chat-2", "please run `touch $marker`")
        assertTrue(denied.filterIsInstance<AgentEvent.ToolFinished>().single().isError)
        assertFalse(File(marker).exists())
        // The collector never ends on its own; without cancel, runBlocking would wait on it
        // forever.
        answers.cancel()
    }

    @Test
    fun fileEditWaitsForApproval() = runBlocking {
        val id = setUp(tools = true)
        val path = "${sshd.home}/agent-${System.nanoTime()}.txt"
        // Launched before the turn because the edit waits for this answer; the join after the turn
        // makes sure the assertions inside it have run.
        val answer = launch {
            val request = graph.fileEdits.pending.filterNotNull().first()
            assertEquals(path, request.path)
            assertTrue(request.isNewFile)
            graph.fileEdits.resolve(request.id, approved = true)
        }
        turn(id, "chat-3", "write $path: hello file")
        answer.join()
        assertEquals("hello file", graph.ssh.files.readText(id, path).value())
    }

    @Test
    fun mcpToolIsCalledWithTheArgumentsItsDescriptionNames() = McpServer().use { server ->
        runBlocking {
            val id = setUp(tools = true)
            graph.mcp.addOrUpdateServer(McpServerConfig(name = "Greeter", endpointUrl = "127.0.0.1:${server.port}/mcp")).value()
            // The prompt names the MCP tool and its JSON arguments; exactly one ToolFinished
            // carrying the greeter's reply is expected.
            val events = turn(id, "chat-mcp", "mcp greet {\"name\":\"Ada\"}")
            val finished = events.filterIsInstance<AgentEvent.ToolFinished>().single()
            assertEquals("Hello, Ada! (from Hono + WebStandard transport)", finished.output)
        }
    }

    @Test
    fun backgroundRunEndIsSeenByTheWatcher() = runBlocking {
        // A gateway that holds the run's request until the test answers it.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { slowGateway ->
            val id = setUp(baseUrl = "http://127.0.0.1:${slowGateway.localPort}")
            // Built with the SSH layer's guard, files and servers and the graph's provider, so the
            // run goes to the slow gateway set up above.
            val runner = OmniRouteBackgroundRunner(graph.ssh.guard, graph.ssh.files, graph.ssh.servers, graph.provider, kotlinx.coroutines.Dispatchers.IO)
            val watcher = AgentRunWatcher(RuntimeEnvironment.getApplication(), BackgroundAgentRunner(graph.ssh.guard, runner, kotlinx.coroutines.Dispatchers.IO))
            // Until the socket below is accepted, the run's request gets no answer, so the watcher
            // must still list the run as running.
            val name = runner.start(id, sshd.home, "summarise", "auto/best-coding", AgentPermissionMode.PLAN, emptyList(), 1000).value()
            assertEquals(listOf(name), watcher.poll(listOf(id)).stillRunning.map { it.name })
            // Answers with a minimal 200 and the two-byte body {}, closing the connection so the
            // run can end.
            slowGateway.accept().use { request ->
                request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".toByteArray())
            }
            val finished = withTimeout(10_000) {
                var result = watcher.poll(listOf(id))
                // Polls every 100 ms until the run is reported as newly finished, for at most 10
                // seconds.
                while (result.newlyFinished.isEmpty()) { delay(100); result = watcher.poll(listOf(id)) }
                result.newlyFinished
            }
            assertEquals(listOf("finished"), finished.map { it.status })
        }
    }

    @Test
    fun modelCatalogSyncsAndPicksAModel() = runBlocking {
        setUp()
        val catalog = OmniRouteModelCatalog(graph.provider, graph.ssh.preferences)
        val ids = catalog.sync().value()
        assertTrue(ids.containsAll(listOf("auto/best-coding", "auto/coding:free")))
        val prefs = graph.ssh.preferences.preferences.first()
        assertEquals("auto/best-coding", prefs.aiSelectedModelId)
        assertTrue("auto/coding:free" in catalog.models.first().freeIds)
    }

    companion object {
        /**
         * Shared by every test of the class; created in start and closed in stop, gateway first.
         */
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
            gateway.close()
            sshd.close()
        }
    }
}
