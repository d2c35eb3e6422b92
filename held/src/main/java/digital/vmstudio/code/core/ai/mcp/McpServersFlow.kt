package digital.vmstudio.code.core.ai.mcp

import digital.vmstudio.code.core.common.preferences.UserPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Parses the JSON-encoded list of configured MCP servers from
 * [UserPreferences.mcpServersJson] for every emitted preferences value.
 */
internal fun McpManager.mcpServersFlow(
  source: Flow<UserPreferences>,
): Flow<List<McpServerConfig>> =
  source
    .map { prefs -> parseServers(prefs.mcpServersJson) }
