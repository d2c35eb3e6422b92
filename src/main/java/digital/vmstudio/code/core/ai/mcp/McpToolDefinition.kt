/*
 * A tool advertised by an MCP server: its name, description and JSON schema of its arguments.
 */
package digital.vmstudio.code.core.ai.mcp

import kotlinx.serialization.json.JsonObject

data class McpToolDefinition(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
)
