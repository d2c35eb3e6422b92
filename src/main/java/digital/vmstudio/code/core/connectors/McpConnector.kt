/*
 * Exposes the configured MCP servers as one connector. It reads and writes server configs through
 * McpManager and keeps one aggregate status. status() derives that status from the stored server
 * list and keeps an earlier test outcome. testConnection() probes every enabled server,
 * configure() inserts or updates one server, and disconnect() disables all enabled ones. Every
 * method writes cachedStatus, and the status property returns it without querying the manager.
 */
package digital.vmstudio.code.core.connectors

import digital.vmstudio.code.core.ai.mcp.McpManager
import digital.vmstudio.code.core.ai.mcp.McpServerConfig
import digital.vmstudio.code.core.common.error.displayText
import digital.vmstudio.code.core.common.result.VmResult
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class McpConnector @Inject constructor(
    private val mcpManager: McpManager
) : Connector {

    override val info = ConnectorInfo(
        id = "mcp",
        name = "MCP Servers",
        category = ConnectorCategory.DEV_TOOLS,
        description = "Connect Model Context Protocol tools over Streamable HTTP, HTTP, SSE, or WordPress.",
        capabilities = setOf(ConnectorCapability.TEST_CONNECTION, ConnectorCapability.LIST_FILES),
        requiresConfiguration = true,
        configFields = listOf(
            ConnectorFieldSpec(key = "name", label = "Server Name", placeholder = "e.g. WordPress MCP", required = true),
            ConnectorFieldSpec(key = "endpoint", label = "Endpoint URL", placeholder = "https://example.com/mcp", required = true),
            ConnectorFieldSpec(key = "serverType", label = "Protocol (STREAMABLE_HTTP / HTTP / WORDPRESS)", placeholder = "STREAMABLE_HTTP", defaultValue = "STREAMABLE_HTTP", required = false),
            ConnectorFieldSpec(key = "apiKey", label = "Bearer Token / API Key", placeholder = "Stored securely", isSecret = true, required = false),
            ConnectorFieldSpec(key = "projectPath", label = "Project Scope", placeholder = "Leave blank for all projects", required = false)
        )
    )

    /**
     * Volatile so that the status getter sees values written by suspend calls that may run on
     * other threads.
     */
    @Volatile
    private var cachedStatus: ConnectorStatus = ConnectorStatus.NOT_CONFIGURED

    override suspend fun status(): ConnectorStatus {
        val servers = mcpManager.getServers()
        // Branches are checked in order. For example, with three servers, one enabled, and a last
        // test that gave CONNECTED, the result stays CONNECTED. If the cached value was
        // DISCONNECTED or NOT_CONFIGURED, it becomes DISCONNECTED.
        val next = when {
            servers.isEmpty() -> ConnectorStatus.NOT_CONFIGURED
            servers.none { it.isEnabled } -> ConnectorStatus.DISCONNECTED
            // Keep the outcome of the last connection test, if there was one
            cachedStatus == ConnectorStatus.CONNECTED || cachedStatus == ConnectorStatus.ERROR -> cachedStatus
            else -> ConnectorStatus.DISCONNECTED
        }
        cachedStatus = next
        return next
    }

    /**
     * Returns whatever the last method stored. It stays NOT_CONFIGURED until status() or another
     * method has run.
     */
    override val status: ConnectorStatus
        get() = cachedStatus

    override suspend fun testConnection(): ConnectorResult {
        val servers = mcpManager.getServers()
        if (servers.isEmpty()) {
            cachedStatus = ConnectorStatus.NOT_CONFIGURED
            return ConnectorResult(false, error = "No MCP servers configured")
        }
        val enabled = servers.filter { it.isEnabled }
        if (enabled.isEmpty()) {
            cachedStatus = ConnectorStatus.DISCONNECTED
            return ConnectorResult(false, error = "No MCP servers enabled")
        }
        var successCount = 0
        var tools = 0
        var lastError: String? = null
        // Servers are tested one after another in list order, and lastError keeps only the message
        // of the final failure.
        enabled.forEach { config ->
            when (val result = mcpManager.testServer(config)) {
                is VmResult.Success -> {
                    successCount++
                    tools += result.value.size
                }
                is VmResult.Failure -> lastError = result.error.displayText()
            }
        }
        // One success is enough for CONNECTED, but the returned success flag needs every enabled
        // server to pass. For example, with 2 of 3 reachable and 5 tools, the status is CONNECTED,
        // the flag is false, the message is "2 of 3 MCP server(s) reachable (5 tool(s))", and the
        // error is the last failure's text.
        cachedStatus = if (successCount > 0) ConnectorStatus.CONNECTED else ConnectorStatus.ERROR
        return ConnectorResult(
            successCount == enabled.size,
            "$successCount of ${enabled.size} MCP server(s) reachable ($tools tool(s))",
            if (successCount == enabled.size) null else lastError ?: "${enabled.size - successCount} server(s) failed"
        )
    }

    override suspend fun configure(settings: Map<String, String>): ConnectorResult {
        val endpoint = settings["endpoint"]?.trim().orEmpty()
        if (endpoint.isBlank()) return ConnectorResult(false, error = "MCP endpoint URL is required")

        val existing = mcpManager.getServers()
        val requestedId = settings["id"]?.trim().orEmpty().ifBlank { null }
        // Matches an explicit id first, then an existing endpoint ignoring case, so saving the
        // same URL again updates that server instead of adding another.
        val current = requestedId?.let { id -> existing.firstOrNull { it.id == id } }
            ?: existing.firstOrNull { it.endpointUrl.equals(endpoint, ignoreCase = true) }
        // Input like " http " becomes "HTTP" and is kept. A blank or unlisted value falls back to
        // the matched server's type, then to STREAMABLE_HTTP.
        val requestedType = settings["serverType"]?.trim().orEmpty()
            .uppercase()
            .takeIf { it in SUPPORTED_SERVER_TYPES }
            ?: current?.serverType
            ?: "STREAMABLE_HTTP"
        val token = settings["apiKey"]?.trim().orEmpty().ifBlank { null }
        // The id and name are reused from the matched server when present, and a saved server is
        // always enabled. A new token clears the stored credential id, while a blank token keeps
        // the existing credential id.
        val config = McpServerConfig(
            id = current?.id ?: UUID.randomUUID().toString(),
            name = settings["name"]?.trim().orEmpty().ifBlank { current?.name ?: "MCP Server" },
            endpointUrl = endpoint,
            apiKey = token,
            apiKeyCredentialId = if (token == null) current?.apiKeyCredentialId else null,
            isEnabled = true,
            serverType = requestedType,
            projectPath = settings["projectPath"]?.trim().orEmpty().ifBlank { null }
        )
        return when (val result = mcpManager.addOrUpdateServer(config)) {
            is VmResult.Success -> {
                // The server is saved but untested, so the status drops to DISCONNECTED even if a
                // previous test had connected.
                cachedStatus = ConnectorStatus.DISCONNECTED
                ConnectorResult(
                    true,
                    "MCP server '${config.name}' saved. Test the connection to verify it."
                )
            }
            is VmResult.Failure -> {
                cachedStatus = ConnectorStatus.ERROR
                ConnectorResult(false, error = result.error.displayText())
            }
        }
    }

    override suspend fun disconnect(): ConnectorResult {
        val enabled = mcpManager.getServers().filter { it.isEnabled }
        var disabled = 0
        enabled.forEach { server ->
            if (mcpManager.toggleServer(server.id, false) is digital.vmstudio.code.core.common.result.VmResult.Success) {
                disabled++
            }
        }
        // With no enabled servers, 0 equals 0, so the call reports success and DISCONNECTED. If
        // any toggle fails, the status is ERROR and the flag is false.
        cachedStatus = if (disabled == enabled.size) ConnectorStatus.DISCONNECTED else ConnectorStatus.ERROR
        return ConnectorResult(disabled == enabled.size, "$disabled MCP server(s) disabled")
    }

    companion object {
        /**
         * The only serverType values taken from settings, compared after trimming and uppercasing.
         */
        private val SUPPORTED_SERVER_TYPES = setOf("STREAMABLE_HTTP", "HTTP", "WORDPRESS")
    }
}
