/*
 * Keeps the list of MCP server configurations as a JSON string in user preferences, keeps their
 * API keys in the secure credential store, and routes tool calls and resource reads to the right
 * server. Every change reads the whole list, edits it, and writes the whole list back while
 * holding configMutex. Tool lists fetched from each server are cached in memory by server id for a
 * fixed time. Any change to a server's settings clears that server's cache entry. Lookups pick
 * only enabled servers whose project scope covers the caller's project path, then match the server
 * by name, id or advertised tool or resource.
 */
package digital.vmstudio.code.core.ai.mcp

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.error.displayText
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.common.result.vmCatching
import digital.vmstudio.code.core.network.json.vmLenientJsonWithDefaults
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

@Singleton
class McpManager @Inject constructor(
    private val preferencesRepository: UserPreferencesRepository,
    private val mcpClient: McpClient,
    private val credentialStore: SecureCredentialStore,
) {
    /**
     * One JSON configuration is used both to decode in parseServers and to encode in every write,
     * so the stored list round-trips through the same settings.
     */
    private val json = vmLenientJsonWithDefaults

    // Reactive stream exposing parsed servers list
    val servers: Flow<List<McpServerConfig>> = preferencesRepository.preferences.map { prefs ->
        parseServers(prefs.mcpServersJson)
    }

    // Current servers read from the stored preferences
    suspend fun getServers(): List<McpServerConfig> {
        // first() takes one snapshot of the preferences, so the result can be out of date as soon
        // as another writer saves.
        val prefs = preferencesRepository.preferences.first()
        return parseServers(prefs.mcpServersJson)
    }

    // Retrieve enabled servers, scoped by current IDE working project path
    suspend fun getEnabledServers(projectPath: String? = null): List<McpServerConfig> {
        val normalizedTarget = normalizePath(projectPath)
        // Paths are compared after normalizing. A server scoped to "C:\proj\" becomes "C:/proj"
        // and matches a target of "C:/proj/app" through the prefix "C:/proj/". It does not match
        // "C:/project", because the check requires a slash after the prefix. A null target matches
        // only global servers.
        return getServers().filter { server ->
            if (!server.isEnabled) return@filter false
            val normalizedServerPath = normalizePath(server.projectPath)
            if (normalizedServerPath == null) return@filter true // Global/universal MCP server
            // Match target exact path or any sub-path of that project
            normalizedTarget == normalizedServerPath ||
                (normalizedTarget != null && normalizedTarget.startsWith("$normalizedServerPath/"))
        }
    }

    /**
     * Trims, turns backslashes into forward slashes and drops trailing slashes: " /home/a/// "
     * becomes "/home/a". "/" becomes empty and so null, which makes a server scoped to "/" count
     * as global.
     */
    private fun normalizePath(path: String?): String? {
        if (path == null) return null
        // Canonical separators and strip all trailing slashes; an empty result means no path.
        val normalized = path.trim().replace('\\', '/').trimEnd('/')
        return normalized.ifEmpty { null }
    }

    /**
     * Tool lists keyed by server id. It is a concurrent map because listAllTools fills it from
     * parallel coroutines.
     */
    private val toolsCache = java.util.concurrent.ConcurrentHashMap<String, CachedTools>()
    /**
     * Serializes the read-modify-write of the JSON list in the three mutators. Without it, two
     * edits could both read the old list, and the later write would drop the earlier one. Reads
     * and testServer do not take it.
     */
    private val configMutex = kotlinx.coroutines.sync.Mutex()

    suspend fun addOrUpdateServer(config: McpServerConfig): VmResult<Unit> = configMutex.withLock {
        vmCatching {
            val current = getServers().toMutableList()
            val existing = current.find { it.id == config.id }
            // A blank or whitespace-only key counts as no new key, so an empty form field leaves
            // the stored credential in place.
            val rawNewKey = config.apiKey?.trim()?.takeIf { it.isNotBlank() }
            val persisted = if (rawNewKey != null) {
                val secret = Secret.of(rawNewKey)
                val credential = try {
                    when (
                        val stored = credentialStore.put(
                            type = SecretType.GENERIC,
                            label = "MCP: ${config.name}",
                            secret = secret,
                        )
                    ) {
                        is VmResult.Failure -> {
                            // Throwing ends the save before the list is written, so no config ever
                            // points at a credential that failed to store.
                            throw IllegalStateException(
                                "Could not securely store the MCP credential: ${stored.error.displayText()}",
                            )
                        }

                        is VmResult.Success -> {
                            stored.value
                        }
                    }
                } finally {
                    // Wiping in finally clears the in-memory secret even when put fails or throws.
                    secret.wipe()
                }
                // Delete the previous credential only after the replacement exists.
                val old = existing?.apiKeyCredentialId
                // Skipping the delete when the store returns the same id keeps it from removing
                // the secret that was just written.
                if (old != null && old != credential.id) {
                    // Do not fail the save after the new secret exists.
                    runCatching { credentialStore.delete(old) }
                }
                // The plaintext key is dropped so that only the credential id reaches the
                // preferences JSON.
                config.copy(apiKey = null, apiKeyCredentialId = credential.id)
            } else {
                // With no new key, the id on the incoming config wins. Otherwise the stored
                // server's id is kept, so editing only the name of a server with credential "c1"
                // still saves "c1".
                val existingCredentialId = config.apiKeyCredentialId ?: existing?.apiKeyCredentialId
                // Preserve an existing secure reference.
                config.copy(apiKey = null, apiKeyCredentialId = existingCredentialId)
            }
            // An existing entry is replaced in place, which keeps list order. An unknown id is
            // appended at the end.
            val index = current.indexOfFirst { it.id == persisted.id }
            if (index >= 0) {
                current[index] = persisted
            } else {
                current.add(persisted)
            }
            // Clear cache on any update
            toolsCache.remove(persisted.id)
            // Writes the whole list, replacing whatever JSON was stored before.
            val updatedJson = json.encodeToString(ListSerializer(McpServerConfig.serializer()), current)
            preferencesRepository.setMcpServersJson(updatedJson)
        }
    }

    suspend fun removeServer(id: String): VmResult<Unit> = configMutex.withLock {
        // Reads the list once inside the lock. Both the credential lookup and the filtered result
        // come from this snapshot.
        val all = getServers()
        val credentialId = all.firstOrNull { it.id == id }?.apiKeyCredentialId
        if (credentialId != null) {
            // The credential is deleted before the config. If the delete fails, that failure is
            // returned and the server stays listed, so removal can be retried.
            when (val deleted = credentialStore.delete(credentialId)) {
                is VmResult.Failure -> return@withLock deleted
                is VmResult.Success -> {}
            }
        }
        vmCatching {
            toolsCache.remove(id)
            // filterNot removes every entry with this id, not just the first.
            val current = all.filterNot { it.id == id }
            val updatedJson = json.encodeToString(ListSerializer(McpServerConfig.serializer()), current)
            preferencesRepository.setMcpServersJson(updatedJson)
        }
    }

    suspend fun toggleServer(id: String, enabled: Boolean): VmResult<Unit> = configMutex.withLock {
        vmCatching {
            // Clear cached tools when enabling/disabling
            toolsCache.remove(id)
            // An id that matches nothing rewrites the list unchanged.
            val current = getServers().map { server ->
                if (server.id == id) server.copy(isEnabled = enabled) else server
            }
            val updatedJson = json.encodeToString(ListSerializer(McpServerConfig.serializer()), current)
            preferencesRepository.setMcpServersJson(updatedJson)
        }
    }

    // Connect and verify server list tools response
    suspend fun testServer(server: McpServerConfig): VmResult<List<McpToolDefinition>> {
        // Always refresh tool list on explicit test, but cache the result on success.
        toolsCache.remove(server.id)
        // The config passed in may be unsaved, so an inline apiKey on it is honoured by
        // resolveApiKey.
        val apiKey = resolveApiKey(server)
        val result = mcpClient.listTools(server, apiKey)
        if (result is VmResult.Success) {
            // Only success is cached. After a failed test the cache entry stays cleared, so the
            // next lookup fetches again.
            toolsCache[server.id] = CachedTools(System.currentTimeMillis(), result.value)
        }
        return result
    }

    /**
     * Fetch tools from all active, matching configured MCP servers in parallel.
     */
    suspend fun listAllTools(projectPath: String? = null): Map<McpServerConfig, List<McpToolDefinition>> {
        val enabled = getEnabledServers(projectPath)
        if (enabled.isEmpty()) return emptyMap()

        // Each server is queried in its own child coroutine. A returned Failure only drops that
        // server, but an exception thrown by any child cancels the others and propagates to the
        // caller.
        return coroutineScope {
            val deferredList = enabled.map { server ->
                async {
                    val result = listToolsCached(server)
                    server to result
                }
            }
            val results = deferredList.awaitAll()
            // Servers whose listing failed are left out of the map rather than reported.
            results.filter { it.second is VmResult.Success }
                .associate { it.first to (it.second as VmResult.Success).value }
        }
    }

    // Private tool discovery cache implementation
    private data class CachedTools(
        val fetchedAtMillis: Long,
        val tools: List<McpToolDefinition>,
    )

    /**
     * The suppression covers reading the deprecated TOOLS_CACHE_TTL_MS below.
     */
    @Suppress("DEPRECATION")
    internal suspend fun listToolsCached(server: McpServerConfig): VmResult<List<McpToolDefinition>> {
        val cached = toolsCache[server.id]
        val now = System.currentTimeMillis()
        /**
         * An entry fetched at 1_000_000 ms is still served at 1_299_999 ms and refetched at
         * 1_300_000 ms. Failures are never stored, so a failing server is retried on every call.
         */
        if (cached != null && (now - cached.fetchedAtMillis) < TOOLS_CACHE_TTL_MS) {
            return VmResult.Success(cached.tools)
        }

        val apiKey = resolveApiKey(server)
        val result = mcpClient.listTools(server, apiKey)
        if (result is VmResult.Success) {
            toolsCache[server.id] = CachedTools(System.currentTimeMillis(), result.value)
        }
        return result
    }

    private suspend fun resolveApiKey(server: McpServerConfig): String? {
        // A stored credential takes priority over the inline key. A failed read or a blank stored
        // value falls through to the inline apiKey.
        server.apiKeyCredentialId?.takeIf { it.isNotBlank() }?.let { credentialId ->
            when (val stored = credentialStore.read(credentialId)) {
                is VmResult.Success -> {
                    val secret = stored.value
                    val value = try {
                        secret.useAsString { it }
                    } finally {
                        // The Secret is wiped whether or not useAsString throws.
                        secret.wipe()
                    }
                    if (value.isNotBlank()) return value
                }

                is VmResult.Failure -> {
                    // Falls back to an inline key below.
                }
            }
        }
        // Configs saved through addOrUpdateServer always have a null apiKey, so this fallback only
        // applies to configs that were not saved, such as those passed to testServer.
        return server.apiKey?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Dispatching a generic tool call. Given that multiple servers can register the same tool,
     * the caller should specify `serverNameOrId` if available, or it matches the tool name automatically.
     */
    suspend fun executeMcpTool(
        serverNameOrId: String?,
        toolName: String,
        arguments: JsonObject,
        projectPath: String? = null,
    ): VmResult<String> {
        val enabled = getEnabledServers(projectPath)
        if (enabled.isEmpty()) {
            return VmResult.Failure(
                VmError.Validation(
                    summary = "No active MCP servers",
                    reason = "No Model Context Protocol servers are configured or enabled in Settings > Connectors > MCP. Configure an MCP server or enable an existing one under Settings > Connectors.",
                ),
            )
        }

        // An exact id match wins. Otherwise the first enabled server in list order that meets any
        // of these conditions wins, including partial matches. For example, "git" selects a server
        // whose id is exactly "git" over an earlier server named "GitHub".
        val targetServer = if (!serverNameOrId.isNullOrBlank()) {
            val cleanRef = serverNameOrId.trim()
            enabled.find { it.id == cleanRef } ?: enabled.find {
                it.id == cleanRef ||
                    it.name.equals(cleanRef, ignoreCase = true) ||
                    it.name.contains(cleanRef, ignoreCase = true) ||
                    cleanRef.contains(it.name, ignoreCase = true) ||
                    it.endpointUrl.contains(cleanRef, ignoreCase = true)
            }
                ?: return VmResult.Failure(
                    VmError.NotFound(
                        summary = "MCP server not found",
                        reason = "Could not find an active MCP server matching \"$serverNameOrId\". Available servers: ${enabled.joinToString { it.name }}. Check your configured MCP servers in Settings > Connectors.",
                    ),
                )
        } else {
            // A single enabled server is chosen without checking that it offers the tool.
            if (enabled.size == 1) {
                enabled.first()
            } else {
                // Servers are checked one at a time in list order, using the cache. The name
                // comparison ignores case, but toolName is passed to callTool exactly as given.
                enabled.find { server ->
                    val listResult = listToolsCached(server)
                    listResult is VmResult.Success && listResult.value.any { it.name.equals(toolName, ignoreCase = true) }
                }
                    ?: return VmResult.Failure(
                        VmError.NotFound(
                            summary = "MCP tool not found",
                            reason = "No active server advertises a tool named '$toolName'. Check the tool name and run a fresh MCP connection test.",
                        ),
                    )
            }
        }

        val apiKey = resolveApiKey(targetServer)
        return mcpClient.callTool(targetServer, toolName, arguments, apiKey)
    }

    suspend fun readMcpResource(
        serverNameOrId: String?,
        uri: String,
        projectPath: String? = null,
    ): VmResult<String> {
        val enabled = getEnabledServers(projectPath)
        if (enabled.isEmpty()) {
            return VmResult.Failure(
                VmError.Validation(
                    summary = "No active MCP servers",
                    reason = "No Model Context Protocol servers are configured or enabled. Configure an MCP server in Settings > Connectors.",
                ),
            )
        }
        // This is stricter than executeMcpTool: it accepts only an exact id or a case-insensitive
        // name, with no partial matches.
        val targetServer = if (!serverNameOrId.isNullOrBlank()) {
            enabled.find { it.id == serverNameOrId || it.name.equals(serverNameOrId, ignoreCase = true) }
                ?: return VmResult.Failure(
                    VmError.NotFound(
                        summary = "MCP server not found",
                        reason = "No active server matches '$serverNameOrId'. Check the server name in Settings > Connectors > MCP.",
                    ),
                )
        } else if (enabled.size == 1) {
            enabled.first()
        } else {
            // Pick the first server whose resources/list advertises the URI.
            enabled.firstOrNull { server ->
                val apiKey = resolveApiKey(server)
                // Resource lists are not cached, so each call lists the servers one at a time
                // until one advertises exactly this URI.
                when (val resources = mcpClient.listResources(server, apiKey)) {
                    is VmResult.Success -> resources.value.any { it.uri == uri }
                    is VmResult.Failure -> false
                }
            }
                ?: return VmResult.Failure(
                    VmError.NotFound(
                        summary = "MCP resource not found",
                        reason = "No active server advertises resource '$uri'. Specify the target server or check its resources/list result.",
                    ),
                )
        }
        // The chosen server's credential is read again here, even if the search above already
        // resolved it.
        val apiKey = resolveApiKey(targetServer)
        return mcpClient.readResource(targetServer, uri, apiKey)
    }

    internal fun parseServers(rawJson: String?): List<McpServerConfig> {
        // Null, blank or "[]" means no servers.
        if (rawJson.isNullOrBlank() || rawJson.trim() == "[]") return emptyList()
        return try {
            json.decodeFromString<List<McpServerConfig>>(rawJson)
        } catch (e: Exception) {
            // Any decode error also yields an empty list. The mutators build on this result, so
            // saving after a decode failure replaces the stored text with a list that starts from
            // empty.
            emptyList()
        }
    }

    private companion object {
        @Deprecated("Internal use only.")
        const val TOOLS_CACHE_TTL_MS = 300_000L
    }
}
