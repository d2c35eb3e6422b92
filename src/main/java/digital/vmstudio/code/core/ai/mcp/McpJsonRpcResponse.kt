/*
 * A JSON-RPC 2.0 response from an MCP server: a result or an error for the request with this id.
 */
package digital.vmstudio.code.core.ai.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class McpJsonRpcResponse(
    val jsonrpc: String,
    val id: String? = null,
    val result: JsonElement? = null,
    val error: McpJsonRpcError? = null,
)
