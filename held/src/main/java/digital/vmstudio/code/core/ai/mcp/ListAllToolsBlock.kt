/*
 * Builds a map from each enabled server config to its tools, fetched through listToolsCached, and
 * returns only after every lookup has finished, because coroutineScope waits for all child
 * coroutines.
 */
package digital.vmstudio.code.core.ai.mcp

import digital.vmstudio.code.core.common.result.VmResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Enumerates the tools of every enabled MCP server in parallel via
 * [kotlinx.coroutines.async] inside a [coroutineScope]. A server whose
 * lookup fails contributes an empty tool list.
 */
@Suppress("InjectDispatcher")
internal suspend fun McpManager.listAllToolsBlock(
  enabled: List<McpServerConfig>,
): Map<McpServerConfig, List<McpToolDefinition>> =
  coroutineScope {
    // Results stay in input order until toMap, where configs that compare equal collapse into one
    // key holding the last result.
    enabled
      .map { server ->
        async {
          // A failed lookup degrades to no tools for that server.
          server to (
            when (val tools = listToolsCached(server)) {
              is VmResult.Success -> tools.value
              is VmResult.Failure -> emptyList()
            }
          )
        }
      }.awaitAll()
      .toMap()
  }
