/*
 * Checks McpManager against the SDK's example greeter server, which McpServer starts once for the
 * class, and against servers that are never reached. Before each test, graph installs the keystore
 * stub, marks the network online and builds a credential store, an HTTP client and the manager, so
 * saved API keys can be read back from the store the manager writes to. McpServer launches node on
 * a free port and polls until a connection succeeds, failing with the log if the process dies or
 * 15 seconds pass.
 */
package digital.vmstudio.code.core.ai.mcp

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.net.ConnectivityNetworkMonitor
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.di.NetworkModule
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.crypto.AndroidKeystoreCrypto
import digital.vmstudio.code.core.security.store.FileSecureCredentialStore
import digital.vmstudio.code.stubs.AndroidKeyStoreStub
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class McpManagerTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var credentials: FileSecureCredentialStore
    private lateinit var manager: McpManager

    /**
     * Runs before each test; the keystore stub is installed before AndroidKeystoreCrypto is built.
     */
    @Before
    fun graph() {
        AndroidKeyStoreStub.install()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        credentials = FileSecureCredentialStore(context, AndroidKeystoreCrypto(), Dispatchers.IO)
        val http = VmHttpClient(NetworkModule.provideOkHttpClient(), ConnectivityNetworkMonitor(context), Dispatchers.IO)
        manager = McpManager(UserPreferencesRepository(context), McpClient(http), credentials)
    }

    /**
     * Unwraps a success, or fails the test with the whole result.
     */
    private fun <T> VmResult<T>.value(): T = (this as? VmResult.Success)?.value ?: throw AssertionError("failed: $this")

    /**
     * A getter, so each use builds a new config; the endpoint has no scheme, and the key is given
     * in plain text.
     */
    private val greeter get() = McpServerConfig(name = "Greeter", endpointUrl = "127.0.0.1:${server.port}/mcp", apiKey = "mcp-key-123")

    @Test
    fun serverIsAddedTestedAndItsToolListedAndCalled() = runBlocking {
        // testServer lists the tools without saving the server; addOrUpdateServer then stores it.
        assertEquals(listOf("greet"), manager.testServer(greeter).value().map { it.name })
        manager.addOrUpdateServer(greeter).value()

        val saved = manager.getServers().single()
        // The saved config holds no plain key, only the id of the credential that holds it.
        assertNull(saved.apiKey)
        assertEquals("mcp-key-123", credentials.read(saved.apiKeyCredentialId!!).value().useAsString { it })
        assertEquals(listOf("greet"), manager.listAllTools().getValue(saved).map { it.name })
        // With a null server, the test expects the tool to be found by its name among the saved
        // servers.
        val reply = manager.executeMcpTool(null, "greet", buildJsonObject { put("name", "Ada") })
        assertEquals("Hello, Ada! (from Hono + WebStandard transport)", reply.value())
    }

    @Test
    fun unreachableServerIsLeftOutOfToolsAndRemovalDeletesItsKey() = runBlocking {
        // freePort closes its socket before returning, so nothing listens on this port.
        val dead = McpServerConfig(name = "Dead greeter", endpointUrl = "http://127.0.0.1:${StandIn.freePort()}/mcp")
        manager.addOrUpdateServer(dead).value()
        // Given a fixed id, so the call below can name it.
        manager.addOrUpdateServer(greeter.copy(id = "greeter")).value()

        // The dead server is expected to be left out, not to make the whole listing fail.
        assertEquals(listOf("Greeter"), manager.listAllTools().keys.map { it.name })
        // The exact id wins over the earlier server whose name holds it.
        val reply = manager.executeMcpTool("greeter", "greet", buildJsonObject { put("name", "Ada") })
        assertEquals("Hello, Ada! (from Hono + WebStandard transport)", reply.value())
        // A name that matches no server by id or by name yields NotFound.
        val missing = manager.executeMcpTool("Nowhere", "greet", buildJsonObject { put("name", "Ada") })
        assertTrue((missing as VmResult.Failure).error is VmError.NotFound)

        val saved = manager.getServers().first { it.name == "Greeter" }
        manager.removeServer(saved.id).value()
        assertEquals(listOf("Dead greeter"), manager.getServers().map { it.name })
        // Removing the server is expected to delete its stored key as well.
        assertTrue(credentials.read(saved.apiKeyCredentialId!!) is VmResult.Failure)
    }

    @Test
    fun serversServeOnlyTheirProjectWhileEnabled() = runBlocking {
        // The project path uses backslashes and a trailing separator, while the lookups below use
        // forward slashes.
        val scoped = McpServerConfig(name = "App", endpointUrl = "http://127.0.0.1:1/mcp", projectPath = "C:\\work\\app\\")
        val global = McpServerConfig(name = "Global", endpointUrl = "http://127.0.0.1:2/mcp")
        manager.addOrUpdateServer(scoped).value()
        manager.addOrUpdateServer(global).value()

        // C:/work/app/src lies under the App folder and matches. C:/work/application shares the
        // text prefix C:/work/app but not the folder, so only the global server applies.
        assertEquals(listOf("App", "Global"), manager.getEnabledServers("C:/work/app/src").map { it.name })
        assertEquals(listOf("Global"), manager.getEnabledServers("C:/work/application").map { it.name })
        // With Global disabled, only App is left, even for the project root itself.
        manager.toggleServer(global.id, false).value()
        assertEquals(listOf("App"), manager.getEnabledServers("C:/work/app").map { it.name })
    }

    companion object {
        /**
         * One greeter process serves all tests in the class.
         */
        private lateinit var server: McpServer

        @BeforeClass
        @JvmStatic
        fun start() {
            server = McpServer()
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.close()
    }
}

/**
 * The MCP SDK's stateless Streamable HTTP example server from npm (stubs/mcp, installed there with
 * npm ci), run with node on a free port; it answers over server-sent events.
 */
class McpServer : AutoCloseable {
    /**
     * Picked by briefly binding port 0; node is told to use it through MCP_PORT.
     */
    val port = StandIn.freePort()
    private val log = File("target/mcp-server.log")
    private val process: Process

    init {
        val script = File("stubs/mcp/node_modules/@modelcontextprotocol/sdk/dist/esm/examples/server/honoWebStandardStreamableHttp.js")
        // Fails at once with a hint when the npm packages are not installed.
        check(script.isFile) { "run npm ci --prefix stubs/mcp first" }
        process = ProcessBuilder("node", script.absolutePath).redirectErrorStream(true).redirectOutput(log)
            .apply { environment()["MCP_PORT"] = "$port" }.start()
        val deadline = System.currentTimeMillis() + 15_000
        // Waits until a connection succeeds, checking each time that node is still alive and that
        // 15 seconds have not passed.
        while (runCatching { java.net.Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive) { "MCP server stopped: " + log.readText() }
            check(System.currentTimeMillis() < deadline) { "MCP server did not start" }
            Thread.sleep(50)
        }
    }

    /**
     * destroy and then waitFor, so the process has exited when close returns.
     */
    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
